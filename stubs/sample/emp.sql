-- Target table of the sample run.
CREATE SCHEMA IF NOT EXISTS hr;
DROP TABLE IF EXISTS hr.emp;
CREATE TABLE hr.emp (id integer PRIMARY KEY, name varchar(50), salary numeric(10,2));
