CREATE TABLE A (文件名 VARCHAR, 题名 VARCHAR, 全文 VARCHAR, FullText VARCHAR, 备注 VARCHAR);
INSERT INTO A VALUES ('A1', '湿法冶金', '全文一', 'text one', ''), ('A2', '火法冶金', '全文二', 'text two', ' '),
('A3', '分词', '全文三', 'text three', '注');
CREATE TABLE B (文件名 VARCHAR, 题名 VARCHAR, 全文 VARCHAR, FullText VARCHAR, 备注 VARCHAR);
INSERT INTO B VALUES ('B1', '冶金史', '全文四', 'text four', NULL), ('B2', '检索', '全文五', 'text five', NULL);
CREATE TABLE DICT (词 VARCHAR, 词条 VARCHAR);
INSERT INTO DICT VALUES ('冶金', '冶金;冶炼');
