-- STAND-IN: not pgvector code. A small stand-in for the pgvector extension that the Greenplum/Greengage
-- stand-in installs in its PostgreSQL cluster: a type vector kept in pgvector's text form [1,2,3], the
-- distance operators computed for real, and the assignment cast from double precision[].
CREATE TYPE vector;
CREATE FUNCTION vector_in(cstring) RETURNS vector LANGUAGE internal IMMUTABLE STRICT AS 'textin';
CREATE FUNCTION vector_out(vector) RETURNS cstring LANGUAGE internal IMMUTABLE STRICT AS 'textout';
CREATE TYPE vector (INPUT = vector_in, OUTPUT = vector_out, LIKE = text);

CREATE FUNCTION vector_elements(vector) RETURNS real[] LANGUAGE sql IMMUTABLE STRICT
AS $$ SELECT translate($1::text, '[]', '{}')::real[] $$;

CREATE FUNCTION l2_distance(vector, vector) RETURNS float8 LANGUAGE sql IMMUTABLE STRICT
AS $$ SELECT sqrt(sum((x::float8 - y) ^ 2)) FROM unnest(vector_elements($1), vector_elements($2)) t(x, y) $$;

CREATE FUNCTION cosine_distance(vector, vector) RETURNS float8 LANGUAGE sql IMMUTABLE STRICT
AS $$
SELECT CASE WHEN sum(x::float8 * x) * sum(y::float8 * y) = 0 THEN 'NaN' ELSE 1 - sum(x::float8 * y) / sqrt(sum(x::float8 * x) * sum(y::float8 * y)) END
FROM unnest(vector_elements($1), vector_elements($2)) t(x, y)
$$;

CREATE FUNCTION vector_negative_inner_product(vector, vector) RETURNS float8 LANGUAGE sql IMMUTABLE STRICT
AS $$ SELECT -sum(x::float8 * y) FROM unnest(vector_elements($1), vector_elements($2)) t(x, y) $$;

CREATE OPERATOR <-> (LEFTARG = vector, RIGHTARG = vector, FUNCTION = l2_distance, COMMUTATOR = <->);
CREATE OPERATOR <=> (LEFTARG = vector, RIGHTARG = vector, FUNCTION = cosine_distance, COMMUTATOR = <=>);
CREATE OPERATOR <#> (LEFTARG = vector, RIGHTARG = vector, FUNCTION = vector_negative_inner_product, COMMUTATOR = <#>);

CREATE FUNCTION array_to_vector(float8[]) RETURNS vector LANGUAGE sql IMMUTABLE STRICT
AS $$ SELECT translate($1::text, '{}', '[]')::vector $$;
CREATE CAST (float8[] AS vector) WITH FUNCTION array_to_vector(float8[]) AS ASSIGNMENT;
