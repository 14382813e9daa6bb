#!/usr/bin/env bash
# Stand-in for the platform's database: starts a throwaway PostgreSQL on localhost:55432, its data
# in $EBANK_PG_DATA (default /tmp/ebank-pg), or reuses the server already up there; then loads the
# module's schema into database "ebank" with a plain table standing in for Oracle's user_views.
set -e
cd "$(dirname "$0")/.."
PORT=55432
DATA=${EBANK_PG_DATA:-/tmp/ebank-pg}
bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
if [ ! -x "$(bin)/initdb" ]; then
	apt-get update -qq && apt-get install -y -qq postgresql >/dev/null
fi
BIN=$(bin)
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if ! "$BIN/pg_isready" -q -h localhost -p $PORT; then
	if [ ! -s "$DATA/PG_VERSION" ]; then
		mkdir -p "$DATA"
		if [ "$(id -u)" = 0 ]; then chown postgres "$DATA"; fi
		as_postgres "$BIN/initdb" -D "$DATA" -U postgres -A trust >/dev/null
	fi
	as_postgres "$BIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -o "-p $PORT -k $DATA" -w start >/dev/null
fi
export PGOPTIONS='-c client_min_messages=warning'
psql="$BIN/psql -q -v ON_ERROR_STOP=1 -h localhost -p $PORT -U postgres"
$psql -tAc "select 1 from pg_database where datname = 'ebank'" | grep -q 1 || $psql -c "create database ebank"
$psql -d ebank -f src/main/resources/ebank_schema.sql
$psql -d ebank -c "create table if not exists user_views (view_name varchar(128) primary key, text text)"
