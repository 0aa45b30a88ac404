-- Demo data of the KBase stand-in: two repositories with the same columns and a small dictionary.
CREATE TABLE CJFDLAST2015 (文件名 VARCHAR(32), 题名 VARCHAR(200), 作者 VARCHAR(100), 全文 VARCHAR(2000));
INSERT INTO CJFDLAST2015 VALUES
('YSHX201406010', '有色金属冶炼中的湿法工艺研究', '王明;李华', '本文研究了有色金属冶炼中的湿法工艺。'),
('YSHX201406011', '铜冶炼烟气的综合利用', '张强', '铜冶炼烟气含有大量二氧化硫。'),
('JSJX201501002', '分布式检索系统的负载均衡', '陈亮', '检索系统通过负载均衡分担查询压力。');
CREATE TABLE CJFDLAST2014 (文件名 VARCHAR(32), 题名 VARCHAR(200), 作者 VARCHAR(100), 全文 VARCHAR(2000));
INSERT INTO CJFDLAST2014 VALUES
('YSHX201312005', '湿法冶金的新进展', '刘洋', '湿法冶金在有色金属冶炼中应用广泛。'),
('JSJX201411020', '全文检索中的分词方法', '赵敏', '分词是全文检索的基础。');
CREATE TABLE SYNONYM_DICT (词 VARCHAR(64), 词条 VARCHAR(200));
INSERT INTO SYNONYM_DICT VALUES ('冶炼', '冶炼;熔炼;冶金'), ('检索', '检索;查询;搜索');
