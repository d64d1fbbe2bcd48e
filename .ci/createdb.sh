#!/usr/bin/env bash
# Creates the databases fsm5 (platform), fsm5_act (workflow) and fsm5_install (the install screen's tests), the user fsm5/fsm5 on loopback, and loads the schema.
set -euo pipefail
cd "$(dirname "$0")/.."
mysql -e "CREATE DATABASE IF NOT EXISTS fsm5 DEFAULT CHARSET utf8mb4;
CREATE DATABASE IF NOT EXISTS fsm5_act DEFAULT CHARSET utf8mb4;
CREATE DATABASE IF NOT EXISTS fsm5_install DEFAULT CHARSET utf8mb4;
CREATE USER IF NOT EXISTS 'fsm5'@'127.0.0.1' IDENTIFIED BY 'fsm5';
CREATE USER IF NOT EXISTS 'fsm5'@'localhost' IDENTIFIED BY 'fsm5';
GRANT ALL ON fsm5.* TO 'fsm5'@'127.0.0.1'; GRANT ALL ON fsm5_act.* TO 'fsm5'@'127.0.0.1';
GRANT ALL ON fsm5_install.* TO 'fsm5'@'127.0.0.1';
GRANT ALL ON fsm5.* TO 'fsm5'@'localhost'; GRANT ALL ON fsm5_act.* TO 'fsm5'@'localhost';"
mysql fsm5 < src/main/webapp/WEB-INF/dbsql/mysql.sql
