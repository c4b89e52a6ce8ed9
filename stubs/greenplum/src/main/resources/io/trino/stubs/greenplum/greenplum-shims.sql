-- STAND-IN: not Greenplum code. Catalog shims the Greenplum/Greengage stand-in installs in its
-- PostgreSQL cluster so that the Greenplum-only lookups the connector plugins send get answers.
-- Placeholders ${segments}, ${host}, ${port} and ${secret} are filled in at start.
SET allow_system_table_mods = on;

CREATE EXTENSION file_fdw SCHEMA pg_catalog;
CREATE SERVER gp_exttable_server FOREIGN DATA WRAPPER file_fdw;

-- the coordinator (content -1) and the primary segments, all served by the stand-in's own port
CREATE VIEW pg_catalog.gp_segment_configuration AS
SELECT (content + 2)::int2 AS dbid, content::int2 AS content, 'p'::"char" AS role, 'p'::"char" AS preferred_role,
       'n'::"char" AS mode, 'u'::"char" AS status, ${port}::int4 AS port, '${host}'::text AS hostname,
       '${host}'::text AS address, ''::text AS datadir
FROM generate_series(-1, ${segments} - 1) AS content;

-- a row's segment follows from where it is stored
CREATE FUNCTION pg_catalog.gp_segment_id(tid) RETURNS int4 LANGUAGE sql IMMUTABLE PARALLEL SAFE
AS $$ SELECT (((($1::text)::point)[0] + (($1::text)::point)[1])::int8 % ${segments})::int4 $$;

-- distribution policies: 'p' with the key's attnums (none for randomly) or 'r' for replicated
CREATE TABLE pg_catalog.gp_distribution_policy (
    localoid oid PRIMARY KEY,
    policytype "char" NOT NULL,
    numsegments int4 NOT NULL,
    distkey int2vector NOT NULL);

CREATE FUNCTION pg_catalog.pg_get_table_distributedby(oid) RETURNS text LANGUAGE sql STABLE
AS $$
SELECT CASE
    WHEN p.localoid IS NULL THEN ''
    WHEN p.policytype = 'r' THEN 'DISTRIBUTED REPLICATED'
    ELSE coalesce('DISTRIBUTED BY (' || (
        SELECT string_agg(quote_ident(a.attname), ', ' ORDER BY k.n)
        FROM unnest(p.distkey::int2[]) WITH ORDINALITY AS k(attnum, n)
        JOIN pg_catalog.pg_attribute a ON a.attrelid = p.localoid AND a.attnum = k.attnum AND NOT a.attisdropped) || ')',
        'DISTRIBUTED RANDOMLY')
    END
FROM (SELECT $1) AS r(oid) LEFT JOIN pg_catalog.gp_distribution_policy p ON p.localoid = r.oid
$$;

-- column ENCODING (...) options as given
CREATE TABLE pg_catalog.pg_attribute_encoding (
    attrelid oid NOT NULL,
    attnum int2 NOT NULL,
    attoptions text[],
    PRIMARY KEY (attrelid, attnum));

CREATE FUNCTION pg_catalog.gp_reloption(text[], text) RETURNS text LANGUAGE sql IMMUTABLE
AS $$ SELECT substr(o, length($2) + 2) FROM unnest($1) AS o WHERE o LIKE $2 || '=%' LIMIT 1 $$;

-- append-only tables, from the storage options kept in pg_class.reloptions
CREATE VIEW pg_catalog.pg_appendonly AS
SELECT c.oid AS relid,
       coalesce(pg_catalog.gp_reloption(c.reloptions, 'orientation') = 'column', false) AS columnstore,
       pg_catalog.gp_reloption(c.reloptions, 'compresstype')::name AS compresstype,
       pg_catalog.gp_reloption(c.reloptions, 'compresslevel')::int2 AS compresslevel,
       pg_catalog.gp_reloption(c.reloptions, 'blocksize')::int4 AS blocksize,
       pg_catalog.gp_reloption(c.reloptions, 'checksum')::bool AS checksum
FROM pg_catalog.pg_class c
WHERE 'appendonly=true' = ANY (c.reloptions);

-- Records what the proxy stripped from CREATE TABLE, handed over as a /*gp:<base64 json>*/
-- comment in the statement text: "p" policy (by, randomly, replicated), "k" key columns,
-- "o" storage options, "e" column encodings, "w" the program and COPY options of a writable
-- external table. Without a DISTRIBUTED clause the primary key, else the first column, is the key.
CREATE FUNCTION pg_catalog.gp_record_table() RETURNS event_trigger LANGUAGE plpgsql
AS $$
DECLARE
    spec jsonb := coalesce(convert_from(decode(substring(current_query() FROM '/\*gp:([A-Za-z0-9+/=]*)\*/'), 'base64'), 'UTF8')::jsonb, '{}');
    command record;
    key int2[];
BEGIN
    FOR command IN SELECT objid FROM pg_event_trigger_ddl_commands() WHERE object_type = 'table' LOOP
        IF spec->>'p' IN ('randomly', 'replicated') THEN
            key := '{}';
        ELSIF spec ? 'k' THEN
            SELECT array_agg(a.attnum ORDER BY k.n) INTO key
            FROM jsonb_array_elements_text(spec->'k') WITH ORDINALITY AS k(name, n)
            JOIN pg_catalog.pg_attribute a ON a.attrelid = command.objid AND a.attname = k.name AND a.attnum > 0 AND NOT a.attisdropped;
            IF cardinality(key) IS DISTINCT FROM jsonb_array_length(spec->'k') THEN
                RAISE EXCEPTION 'column named in ''DISTRIBUTED BY'' clause does not exist' USING ERRCODE = '42703';
            END IF;
        ELSE
            SELECT array_agg(a.attnum ORDER BY array_position(i.indkey::int2[], a.attnum)) INTO key
            FROM pg_catalog.pg_index i JOIN pg_catalog.pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = ANY (i.indkey::int2[])
            WHERE i.indrelid = command.objid AND i.indisprimary;
            IF key IS NULL THEN
                SELECT array_agg(a.attnum) INTO key FROM (
                    SELECT a.attnum FROM pg_catalog.pg_attribute a JOIN pg_catalog.pg_type t ON t.oid = a.atttypid
                    WHERE a.attrelid = command.objid AND a.attnum > 0 AND NOT a.attisdropped
                      AND t.typname NOT IN ('json', 'xml', 'point', 'box', 'polygon', 'line', 'lseg', 'circle', 'path', 'geometry', 'geography')
                    ORDER BY a.attnum LIMIT 1) a;
            END IF;
        END IF;
        INSERT INTO pg_catalog.gp_distribution_policy
        VALUES (command.objid, CASE WHEN spec->>'p' = 'replicated' THEN 'r' ELSE 'p' END, ${segments}, array_to_string(coalesce(key, '{}'), ' ')::int2vector)
        ON CONFLICT (localoid) DO NOTHING;
        IF spec ? 'o' THEN
            UPDATE pg_catalog.pg_class SET reloptions = coalesce(reloptions, '{}') || ARRAY(SELECT jsonb_array_elements_text(spec->'o'))
            WHERE oid = command.objid;
        END IF;
        INSERT INTO pg_catalog.pg_attribute_encoding
        SELECT command.objid, a.attnum, ARRAY(SELECT jsonb_array_elements_text(e.value))
        FROM jsonb_each(coalesce(spec->'e', '{}')) AS e
        JOIN pg_catalog.pg_attribute a ON a.attrelid = command.objid AND a.attname = e.key;
        IF spec ? 'w' THEN
            EXECUTE format('CREATE TRIGGER gp_exttable_post AFTER INSERT ON %s FOR EACH STATEMENT EXECUTE FUNCTION pg_catalog.gp_exttable_post(%L, %L)',
                command.objid::regclass, spec->'w'->>0, spec->'w'->>1);
        END IF;
    END LOOP;
END
$$;
CREATE EVENT TRIGGER gp_record_table ON ddl_command_end WHEN TAG IN ('CREATE TABLE', 'CREATE TABLE AS', 'SELECT INTO')
EXECUTE FUNCTION pg_catalog.gp_record_table();

CREATE FUNCTION pg_catalog.gp_forget_table() RETURNS event_trigger LANGUAGE plpgsql
AS $$
BEGIN
    DELETE FROM pg_catalog.gp_distribution_policy WHERE localoid IN (SELECT objid FROM pg_event_trigger_dropped_objects());
    DELETE FROM pg_catalog.pg_attribute_encoding WHERE attrelid IN (SELECT objid FROM pg_event_trigger_dropped_objects());
END
$$;
CREATE EVENT TRIGGER gp_forget_table ON sql_drop EXECUTE FUNCTION pg_catalog.gp_forget_table();

-- a writable external table: the rows an INSERT put in are sent through the stand-in's segments
CREATE FUNCTION pg_catalog.gp_exttable_post() RETURNS trigger LANGUAGE plpgsql
AS $$
BEGIN
    EXECUTE format('COPY (SELECT * FROM %s) TO PROGRAM %L WITH (%s)', TG_RELID::regclass, TG_ARGV[0], TG_ARGV[1]);
    EXECUTE format('DELETE FROM %s', TG_RELID::regclass);
    RETURN NULL;
END
$$;

CREATE FUNCTION pg_catalog.gp_drop_external_table(name text, missing_ok boolean) RETURNS void LANGUAGE plpgsql
AS $$
DECLARE
    relation regclass := to_regclass(name);
BEGIN
    IF relation IS NULL THEN
        IF NOT missing_ok THEN
            RAISE EXCEPTION 'table "%" does not exist', name USING ERRCODE = '42P01';
        END IF;
        RETURN;
    END IF;
    EXECUTE format('DROP %s %s', CASE WHEN (SELECT relkind FROM pg_catalog.pg_class WHERE oid = relation) = 'f' THEN 'FOREIGN TABLE' ELSE 'TABLE' END, relation);
END
$$;

-- one endpoint per segment for each parallel retrieve cursor of the calling session
CREATE FUNCTION pg_catalog.gp_get_endpoints()
RETURNS TABLE (gp_segment_id int4, auth_token text, cursorname text, sessionid int4, hostname varchar(64), port int4, username text, state text, endpointname text)
LANGUAGE sql STABLE
AS $$
SELECT s, md5('${secret}' || pg_backend_pid() || ':' || c.name), c.name::text, pg_backend_pid(), '${host}'::varchar(64), ${port},
       session_user::text, 'READY', 'ep_' || pg_backend_pid() || '_' || s || '_' || c.name
FROM pg_catalog.pg_cursors c CROSS JOIN generate_series(0, ${segments} - 1) AS s
WHERE c.statement LIKE '%/*PARALLEL RETRIEVE*/%'
ORDER BY c.name, s
$$;
