-- E-bank configuration tables, per finance code.
create table if not exists ebank_conf_param (chr_id varchar(40) primary key, finance_code varchar(20));

create table if not exists ebank_msg_type (chr_id varchar(40) primary key, finance_code varchar(20), chr_code varchar(40));
create table if not exists ebank_msg_field (id varchar(40) primary key, chr_id varchar(40), finance_code varchar(20), type_id varchar(40));

create table if not exists ebank_bill_combine_type (chr_id varchar(40) primary key, finance_code varchar(20), bill_type_code varchar(40));
create table if not exists ebank_bill_combine_field (chr_id varchar(40) primary key, type_id varchar(40));

create table if not exists ebank_balance_conf_type (chr_id varchar(40) primary key, finance_code varchar(20), bill_type_code varchar(40));
create table if not exists ebank_balance_conf_field (chr_id varchar(40) primary key, type_id varchar(40));

create table if not exists ebank_report_conf (report_id varchar(40) primary key, finance_code varchar(20), report_code varchar(40));
create table if not exists ebank_report_mould (page_id varchar(40) primary key, report_id varchar(40));
