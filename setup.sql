CREATE DATABASE IF NOT EXISTS microstories;
CREATE DATABASE IF NOT EXISTS microstories_test;
CREATE USER IF NOT EXISTS 'microstories'@'localhost' IDENTIFIED BY 'microstories';
GRANT ALL ON microstories.* TO 'microstories'@'localhost';
GRANT ALL ON microstories_test.* TO 'microstories'@'localhost';
