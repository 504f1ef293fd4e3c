#!/bin/sh
# Installs and starts MariaDB, then makes the cams database, its user and its tables; safe to run again.
set -e
dpkg -s mariadb-server >/dev/null 2>&1 || { apt-get update -q && apt-get install -y -q mariadb-server; }
service mariadb start
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS cams;
CREATE USER IF NOT EXISTS 'cams'@'localhost' IDENTIFIED BY 'cams';
GRANT ALL ON cams.* TO 'cams'@'localhost';
SQL
mariadb cams < "$(dirname "$0")/schema.sql"
