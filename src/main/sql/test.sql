-- The test database for Select, MySQLServlet, DataAccessServlet and DB2Applt.
CREATE DATABASE IF NOT EXISTS test;
USE test;
DROP TABLE IF EXISTS test;
CREATE TABLE test (number INT, name VARCHAR(32));
INSERT INTO test VALUES (100, 'ADAMS'), (200, 'BAKER'), (300, 'CLARK'), (900, 'DAVIS');
CREATE USER IF NOT EXISTS 'dbuser'@'localhost' IDENTIFIED BY '<PASSWORD>';
CREATE USER IF NOT EXISTS 'dbuser'@'127.0.0.1' IDENTIFIED BY '<PASSWORD>';
GRANT ALL ON test.* TO 'dbuser'@'localhost';
GRANT ALL ON test.* TO 'dbuser'@'127.0.0.1';
