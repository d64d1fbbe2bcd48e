-- fsm5 MySQL/MariaDB schema and seed data (lower_case_table_names=1)
SET NAMES utf8mb4;

DROP TABLE IF EXISTS t_user;
CREATE TABLE t_user (
  keyid varchar(50) NOT NULL,
  userid varchar(50) NOT NULL,
  username varchar(100) DEFAULT NULL,
  userpwd varchar(100) DEFAULT NULL,
  orgid varchar(50) DEFAULT NULL,
  email varchar(100) DEFAULT NULL,
  mobile varchar(50) DEFAULT NULL,
  loginip varchar(50) DEFAULT NULL,
  isornot varchar(10) NOT NULL DEFAULT '0',
  errorlock varchar(10) NOT NULL DEFAULT 'false',
  sortid decimal(10,0) DEFAULT NULL,
  inserttime varchar(20) DEFAULT NULL,
  insertuserid varchar(50) DEFAULT NULL,
  updatetime varchar(20) DEFAULT NULL,
  updateuserid varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_org;
CREATE TABLE t_org (
  keyid varchar(50) NOT NULL,
  orgid varchar(50) NOT NULL,
  orgname varchar(100) DEFAULT NULL,
  parentid varchar(50) NOT NULL DEFAULT '0',
  orgtype varchar(20) DEFAULT '内部',
  treepath varchar(500) DEFAULT NULL,
  treelevel decimal(10,0) DEFAULT NULL,
  sortid decimal(10,0) DEFAULT NULL,
  inserttime varchar(20) DEFAULT NULL,
  insertuserid varchar(50) DEFAULT NULL,
  insertusername varchar(100) DEFAULT NULL,
  updatetime varchar(20) DEFAULT NULL,
  updateuserid varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_role;
CREATE TABLE t_role (
  keyid varchar(50) NOT NULL,
  rolename varchar(100) DEFAULT NULL,
  remark varchar(255) DEFAULT NULL,
  isornot varchar(10) NOT NULL DEFAULT '0',
  inserttime varchar(20) DEFAULT NULL,
  insertuserid varchar(50) DEFAULT NULL,
  insertusername varchar(100) DEFAULT NULL,
  updatetime varchar(20) DEFAULT NULL,
  updateuserid varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_user_role;
CREATE TABLE t_user_role (
  keyid varchar(50) NOT NULL,
  roleid varchar(50) DEFAULT NULL,
  userkeyid varchar(50) DEFAULT NULL,
  updateuserid varchar(50) DEFAULT NULL,
  updatetime varchar(20) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_role_perm;
CREATE TABLE t_role_perm (
  keyid varchar(50) NOT NULL,
  roleid varchar(50) DEFAULT NULL,
  permid varchar(50) DEFAULT NULL,
  permtype varchar(20) DEFAULT NULL,
  siteid varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_menu;
CREATE TABLE t_menu (
  keyid varchar(50) NOT NULL,
  menuid varchar(50) DEFAULT NULL,
  menuname varchar(100) DEFAULT NULL,
  menuurl varchar(255) DEFAULT NULL,
  parentid varchar(50) NOT NULL DEFAULT '0',
  stype varchar(20) NOT NULL DEFAULT 'menu',
  sortid decimal(10,0) NOT NULL DEFAULT 0,
  treepath varchar(500) DEFAULT NULL,
  treelevel decimal(10,0) DEFAULT NULL,
  inserttime varchar(20) DEFAULT NULL,
  insertuserid varchar(50) DEFAULT NULL,
  updatetime varchar(20) DEFAULT NULL,
  updateuserid varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_site;
CREATE TABLE t_site (
  siteid varchar(50) NOT NULL,
  sitename varchar(100) DEFAULT NULL,
  parentid varchar(50) NOT NULL DEFAULT '0',
  sortid decimal(10,0) DEFAULT NULL,
  insertuserid varchar(50) DEFAULT NULL,
  PRIMARY KEY (siteid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_column;
CREATE TABLE t_column (
  columnid varchar(50) NOT NULL,
  columnname varchar(100) DEFAULT NULL,
  parentid varchar(50) NOT NULL DEFAULT '0',
  siteid varchar(50) NOT NULL,
  sortid decimal(10,0) DEFAULT NULL,
  userid varchar(50) DEFAULT NULL,
  PRIMARY KEY (columnid, siteid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_job;
CREATE TABLE t_job (
  keyid varchar(50) NOT NULL,
  jobname varchar(100) DEFAULT NULL,
  orgid varchar(50) DEFAULT NULL,
  remark varchar(255) DEFAULT NULL,
  isornot varchar(10) NOT NULL DEFAULT '0',
  inserttime varchar(20) DEFAULT NULL,
  insertuserid varchar(50) DEFAULT NULL,
  updatetime varchar(20) DEFAULT NULL,
  updateuserid varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_job_user;
CREATE TABLE t_job_user (
  keyid varchar(50) NOT NULL,
  jobid varchar(50) DEFAULT NULL,
  userid varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_log;
CREATE TABLE t_log (
  keyid varchar(50) NOT NULL,
  tid varchar(255) DEFAULT NULL,
  optmode varchar(50) DEFAULT NULL,
  opttype varchar(255) DEFAULT NULL,
  optinfo varchar(1000) DEFAULT NULL,
  optobj varchar(255) DEFAULT NULL,
  opttime varchar(20) DEFAULT NULL,
  optip varchar(50) DEFAULT NULL,
  optuserid varchar(50) DEFAULT NULL,
  optusername varchar(100) DEFAULT NULL,
  doflag varchar(10) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_weblog;
CREATE TABLE t_weblog (
  keyid varchar(50) NOT NULL,
  tid varchar(255) DEFAULT NULL,
  optmode varchar(50) DEFAULT NULL,
  opttype varchar(255) DEFAULT NULL,
  optinfo varchar(1000) DEFAULT NULL,
  opttime varchar(20) DEFAULT NULL,
  optip varchar(50) DEFAULT NULL,
  optuserid varchar(50) DEFAULT NULL,
  optusername varchar(100) DEFAULT NULL,
  doflag varchar(10) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_releaselog;
CREATE TABLE t_releaselog (
  keyid varchar(50) NOT NULL,
  tid varchar(255) DEFAULT NULL,
  optmode varchar(50) DEFAULT NULL,
  opttype varchar(255) DEFAULT NULL,
  optinfo varchar(1000) DEFAULT NULL,
  opttime varchar(20) DEFAULT NULL,
  optip varchar(50) DEFAULT NULL,
  optuserid varchar(50) DEFAULT NULL,
  optusername varchar(100) DEFAULT NULL,
  doflag varchar(10) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_loginlog;
CREATE TABLE t_loginlog (
  keyid varchar(50) NOT NULL,
  doflag varchar(10) DEFAULT NULL,
  optmode varchar(50) DEFAULT NULL,
  opttype varchar(50) DEFAULT NULL,
  optinfo varchar(1000) DEFAULT NULL,
  opttime varchar(20) DEFAULT NULL,
  optip varchar(50) DEFAULT NULL,
  optuserid varchar(50) DEFAULT NULL,
  optusername varchar(100) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_historypwd;
CREATE TABLE t_historypwd (
  keyid varchar(50) NOT NULL,
  userid varchar(50) DEFAULT NULL,
  username varchar(100) DEFAULT NULL,
  updatetime varchar(20) DEFAULT NULL,
  loginip varchar(50) DEFAULT NULL,
  userpwd varchar(100) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_config;
CREATE TABLE t_config (
  keyid varchar(50) NOT NULL,
  groupid varchar(50) DEFAULT NULL,
  configkey varchar(100) DEFAULT NULL,
  configval varchar(1000) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_increment;
CREATE TABLE t_increment (
  idtype varchar(50) NOT NULL,
  idvalue int NOT NULL DEFAULT 1,
  PRIMARY KEY (idtype)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_dbbak;
CREATE TABLE t_dbbak (
  keyid varchar(50) NOT NULL,
  bakname varchar(100) DEFAULT NULL,
  remark varchar(255) DEFAULT NULL,
  inserttime varchar(20) DEFAULT NULL,
  insertuserid varchar(50) DEFAULT NULL,
  updatetime varchar(20) DEFAULT NULL,
  updateuserid varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_task;
CREATE TABLE t_task (
  keyid varchar(50) NOT NULL,
  taskname varchar(100) DEFAULT NULL,
  taskclass varchar(255) DEFAULT NULL,
  taskcron varchar(100) DEFAULT NULL,
  taskstate varchar(10) NOT NULL DEFAULT 'false',
  taskdatamap varchar(1000) DEFAULT NULL,
  remark varchar(255) DEFAULT NULL,
  inserttime varchar(20) DEFAULT NULL,
  insertuserid varchar(50) DEFAULT NULL,
  updatetime varchar(20) DEFAULT NULL,
  updateuserid varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_dictionary;
CREATE TABLE t_dictionary (
  keyid varchar(50) NOT NULL,
  tid varchar(50) NOT NULL,
  tname varchar(100) DEFAULT NULL,
  turl varchar(255) DEFAULT NULL,
  isleaf varchar(10) DEFAULT NULL,
  sortid decimal(10,0) DEFAULT NULL,
  parentid varchar(50) NOT NULL DEFAULT '0',
  treepath varchar(500) DEFAULT NULL,
  treelevel decimal(10,0) DEFAULT NULL,
  userid varchar(50) DEFAULT NULL,
  username varchar(100) DEFAULT NULL,
  recordtime varchar(20) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS dic_jobname;
CREATE TABLE dic_jobname (
  keyid varchar(50) NOT NULL,
  tid varchar(50) NOT NULL,
  tname varchar(100) DEFAULT NULL,
  turl varchar(255) DEFAULT NULL,
  isleaf varchar(10) DEFAULT NULL,
  sortid decimal(10,0) DEFAULT NULL,
  parentid varchar(50) NOT NULL DEFAULT '0',
  treepath varchar(500) DEFAULT NULL,
  treelevel decimal(10,0) DEFAULT NULL,
  userid varchar(50) DEFAULT NULL,
  username varchar(100) DEFAULT NULL,
  recordtime varchar(20) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS dic_loginrule;
CREATE TABLE dic_loginrule (
  keyid varchar(50) NOT NULL,
  oneuser varchar(10) NOT NULL DEFAULT 'false',
  oneterminal varchar(10) NOT NULL DEFAULT 'false',
  bindingip varchar(10) NOT NULL DEFAULT 'false',
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS dic_pwdrule;
CREATE TABLE dic_pwdrule (
  keyid varchar(50) NOT NULL,
  editpwdflag varchar(10) NOT NULL DEFAULT 'false',
  editovertime int NOT NULL DEFAULT 90,
  editremindflag varchar(10) NOT NULL DEFAULT 'false',
  editforceflag varchar(10) NOT NULL DEFAULT 'false',
  makepwdflag varchar(10) NOT NULL DEFAULT 'false',
  makecapitalflag varchar(10) NOT NULL DEFAULT 'false',
  makenumberflag varchar(10) NOT NULL DEFAULT 'false',
  makesignflag varchar(10) NOT NULL DEFAULT 'false',
  makeeightflag varchar(10) NOT NULL DEFAULT 'false',
  errorpwdflag varchar(10) NOT NULL DEFAULT 'false',
  errorlocknum int NOT NULL DEFAULT 5,
  errorstopnum int NOT NULL DEFAULT 1,
  usepwdflag varchar(10) NOT NULL DEFAULT 'false',
  usehisstopflag varchar(10) NOT NULL DEFAULT 'false',
  useencryptflag varchar(10) NOT NULL DEFAULT 'false',
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_systemtitle;
CREATE TABLE t_systemtitle (
  keyid varchar(50) NOT NULL,
  systemtitle varchar(200) DEFAULT NULL,
  systemtype varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_datadic;
CREATE TABLE t_datadic (
  keyid varchar(50) NOT NULL,
  dicname varchar(100) DEFAULT NULL,
  dicvalue varchar(255) DEFAULT NULL,
  parentid varchar(50) NOT NULL DEFAULT '0',
  sortid decimal(10,0) DEFAULT NULL,
  treepath varchar(500) DEFAULT NULL,
  treelevel decimal(10,0) DEFAULT NULL,
  inserttime varchar(20) DEFAULT NULL,
  insertuserid varchar(50) DEFAULT NULL,
  updatetime varchar(20) DEFAULT NULL,
  updateuserid varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_report;
CREATE TABLE t_report (
  keyid varchar(50) NOT NULL DEFAULT (replace(uuid(),'-','')),
  id varchar(50) DEFAULT NULL,
  reportname varchar(100) DEFAULT NULL,
  remark varchar(255) DEFAULT NULL,
  inserttime varchar(20) DEFAULT NULL,
  insertuserid varchar(50) DEFAULT NULL,
  updatetime varchar(20) DEFAULT NULL,
  updateuserid varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_workflow;
CREATE TABLE t_workflow (
  keyid varchar(50) NOT NULL,
  flowname varchar(100) DEFAULT NULL,
  procedefid varchar(100) DEFAULT NULL,
  modelid varchar(100) DEFAULT NULL,
  processid varchar(100) DEFAULT NULL,
  remark varchar(255) DEFAULT NULL,
  inserttime varchar(20) DEFAULT NULL,
  insertuserid varchar(50) DEFAULT NULL,
  updatetime varchar(20) DEFAULT NULL,
  updateuserid varchar(50) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_webfile;
CREATE TABLE t_webfile (
  keyid varchar(50) NOT NULL,
  webkeyid varchar(50) DEFAULT NULL,
  columnid varchar(50) DEFAULT NULL,
  siteid varchar(50) DEFAULT NULL,
  realpath varchar(500) DEFAULT NULL,
  PRIMARY KEY (keyid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- seed data
INSERT INTO t_systemtitle (keyid, systemtitle, systemtype) VALUES ('1', '综合管理平台', '系统');
INSERT INTO dic_loginrule (keyid) VALUES ('1');
INSERT INTO dic_pwdrule (keyid) VALUES ('1');

INSERT INTO t_org (keyid, orgid, orgname, parentid, orgtype, treepath, treelevel, sortid) VALUES ('4f1d7c2a9b3e4d5f8a6b7c8d9e0f1a2b', '001', '总部', '0', '内部', '/0/001/', 1, 1);

-- administrator: userid admin, default password A123456@ (md5, see encryptPassword in myconfig.properties)
INSERT INTO t_user (keyid, userid, username, userpwd, orgid, isornot, errorlock) VALUES ('0a1b2c3d4e5f46a7b8c9d0e1f2a3b4c5', 'admin', '系统管理员', 'ab0c2eade54f3ef43595233be1fd4326', '001', '0', 'false');
INSERT INTO t_role (keyid, rolename, remark, isornot) VALUES ('a6e15a92b31848a185ffd3ccbcc0e53e', '超级管理员', '内置角色，拥有全部权限', '0');
INSERT INTO t_user_role (keyid, roleid, userkeyid) VALUES ('5e6f7a8b9c0d41e2a3b4c5d6e7f8a9b0', 'a6e15a92b31848a185ffd3ccbcc0e53e', '0a1b2c3d4e5f46a7b8c9d0e1f2a3b4c5');

INSERT INTO t_menu (keyid, menuid, menuname, menuurl, parentid, stype, sortid, treepath, treelevel) VALUES
('m01', 'system', '系统管理', '', '0', 'menu', 1, '/0/m01/', 1),
('m0101', 'user', '用户管理', '/myconsole/user', 'm01', 'menu', 1, '/0/m01/m0101/', 2),
('m0102', 'role', '角色管理', '/myconsole/role', 'm01', 'menu', 2, '/0/m01/m0102/', 2),
('m0103', 'org', '机构管理', '/myconsole/org', 'm01', 'menu', 3, '/0/m01/m0103/', 2),
('m0104', 'menu', '资源管理', '/myconsole/menu', 'm01', 'menu', 4, '/0/m01/m0104/', 2),
('m0105', 'job', '岗位管理', '/myconsole/job', 'm01', 'menu', 5, '/0/m01/m0105/', 2),
('m0106', 'task', '定时任务', '/myconsole/task', 'm01', 'menu', 6, '/0/m01/m0106/', 2),
('m0107', 'modifypwd', '修改密码', '/myconsole/modifypwd', 'm01', 'menu', 7, '/0/m01/m0107/', 2),
('m02', 'safe', '安全管理', '', '0', 'menu', 2, '/0/m02/', 1),
('m0201', 'log', '操作日志', '/myconsole/log', 'm02', 'menu', 1, '/0/m02/m0201/', 2),
('m0202', 'loginfotree', '对象树', '/myconsole/loginfotree', 'm02', 'menu', 2, '/0/m02/m0202/', 2),
('m0203', 'loginlog', '登录日志', '/myconsole/loginlog', 'm02', 'menu', 3, '/0/m02/m0203/', 2),
('m0204', 'loginrule', '登录规则', '/myconsole/dic_loginrule', 'm02', 'menu', 4, '/0/m02/m0204/', 2),
('m0205', 'pwdrule', '密码规则', '/myconsole/dic_pwdrule', 'm02', 'menu', 5, '/0/m02/m0205/', 2),
('m03', 'tools', '系统工具', '', '0', 'menu', 3, '/0/m03/', 1),
('m0301', 'dic', '分拆字典', '/myconsole/dic', 'm03', 'menu', 1, '/0/m03/m0301/', 2),
('m0302', 'datadic', '数据字典', '/myconsole/datadic', 'm03', 'menu', 2, '/0/m03/m0302/', 2),
('m0303', 'report', '报表', '/myconsole/report', 'm03', 'menu', 3, '/0/m03/m0303/', 2),
('m0304', 'dbbak', '数据库备份', '/myconsole/dbbak', 'm03', 'menu', 4, '/0/m03/m0304/', 2),
('m0305', 'executeSql', 'SQL工具', '/myconsole/executeSql', 'm03', 'menu', 5, '/0/m03/m0305/', 2),
('m0306', 'cmd', '命令工具', '/myconsole/cmd', 'm03', 'menu', 6, '/0/m03/m0306/', 2),
('m0307', 'flow', '流程管理', '/myconsole/flow', 'm03', 'menu', 7, '/0/m03/m0307/', 2);

INSERT INTO t_role_perm (keyid, roleid, permid, permtype) SELECT replace(uuid(),'-',''), 'a6e15a92b31848a185ffd3ccbcc0e53e', keyid, stype FROM t_menu;
INSERT INTO t_role_perm (keyid, roleid, permid, permtype) VALUES ('6d7e8f9a0b1c42d3e4f5a6b7c8d9e0f1', 'a6e15a92b31848a185ffd3ccbcc0e53e', '001', 'org');

INSERT INTO t_dictionary (keyid, tid, tname, isleaf, sortid, parentid, treepath, treelevel) VALUES ('d01', 'dic_jobname', '岗位名称', 'true', 1, '0', '/0/dic_jobname/', 1);
INSERT INTO dic_jobname (keyid, tid, tname, isleaf, sortid, parentid, treepath, treelevel) VALUES
('j01', '01', '经理', 'true', 1, '0', '/0/01/', 1),
('j02', '02', '职员', 'true', 2, '0', '/0/02/', 1);

INSERT INTO t_task (keyid, taskname, taskclass, taskcron, taskstate, remark) VALUES ('t01', '清除错误锁定', 'com.soltevan.platform.safe.CleanErrorLockJob', '0 0 0 * * ?', 'true', '每天零点清除用户的错误锁定');
