-- Extensions and schemas. The host runs the scripts of this folder in name order on a database without schema.
-- orafce keeps nvl, decode, instr, bitand and to_char(x) in schema oracle: the host puts it on the search_path.
CREATE EXTENSION IF NOT EXISTS orafce;
CREATE EXTENSION IF NOT EXISTS tablefunc;
CREATE EXTENSION IF NOT EXISTS unaccent;
CREATE EXTENSION IF NOT EXISTS hstore;

CREATE SCHEMA kp_util;
CREATE SCHEMA gen_authorization;
CREATE SCHEMA gen_documents;
CREATE SCHEMA xam_address;
CREATE SCHEMA xam_contexts;
CREATE SCHEMA xam_grid;
CREATE SCHEMA xam_handler_chy;
CREATE SCHEMA xam_instances;
CREATE SCHEMA xam_intakes;
CREATE SCHEMA xam_named_sets;
CREATE SCHEMA xam_navigations;
CREATE SCHEMA xam_process;
CREATE SCHEMA xam_questions;
CREATE SCHEMA xam_sequences;
CREATE SCHEMA xam_transactions;
