-- Source tables for the Oracle stand-in (H2, MODE=Oracle): the loan tables as in the history schema (their
-- two history date columns stay empty here), plus the parameter and group-detail tables HistoricoMysql reads.
RUNSCRIPT FROM 'src/main/resources/historico-mysql.sql';
CREATE TABLE IF NOT EXISTS PFIN_PARAMETRO (F_MEDIO DATE);
CREATE TABLE IF NOT EXISTS SIM_PRESTAMO_GPO_DET (CVE_GPO_EMPRESA VARCHAR(15), CVE_EMPRESA VARCHAR(15), ID_PRESTAMO_GRUPO INT, ID_PRESTAMO INT);
