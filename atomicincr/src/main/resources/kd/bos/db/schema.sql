CREATE TABLE IF NOT EXISTS t_bos_atomicincr_generator (
    fid BIGINT NOT NULL PRIMARY KEY,
    fkey VARCHAR(200) NOT NULL UNIQUE,
    fvalue BIGINT NOT NULL,
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP
);
