-- Tables of the dialogs (gen_ug is in 01_users.sql). Ids and flags are numeric, strings varchar.

-- Id sequences; function files take new ids with nextval('xam_seq_...').
CREATE SEQUENCE xam_seq_doc_id;
CREATE SEQUENCE xam_seq_alertdef_id;
CREATE SEQUENCE xam_seq_email_id;
CREATE SEQUENCE xam_seq_context_id;
CREATE SEQUENCE xam_seq_acl_id;
CREATE SEQUENCE xam_seq_context_question_event_id;
CREATE SEQUENCE xam_seq_instance_id;
CREATE SEQUENCE xam_seq_intake_id;
CREATE SEQUENCE xam_seq_intake_answer_id;
CREATE SEQUENCE xam_seq_jobdef_id;
CREATE SEQUENCE xam_seq_nds_id;
CREATE SEQUENCE xam_seq_ndsh_id;
CREATE SEQUENCE xam_seq_nav_id;
-- Question ids must have exactly 4 digits (field ids end in the question id).
CREATE SEQUENCE xam_seq_question_id START WITH 1000 MINVALUE 1000 MAXVALUE 9999;
CREATE SEQUENCE xam_seq_questionanswer_id;
CREATE SEQUENCE xam_seq_questionsubject_id;
CREATE SEQUENCE xam_seq_state_id;
CREATE SEQUENCE xam_seq_subject_id;
CREATE SEQUENCE xam_seq_tag_id;
CREATE SEQUENCE xam_seq_task_id;
-- Save transactions (xam_transactions.create_trx); the id is kept in xam_transaction and as xam_tmp_answer.trx_id.
CREATE SEQUENCE xam_seq_trx_id;

CREATE TABLE gen_language (
  lang varchar PRIMARY KEY
);

CREATE TABLE gen_document (
  doc_id numeric PRIMARY KEY DEFAULT nextval('xam_seq_doc_id'),
  name   varchar,
  title  varchar,
  size   numeric
);

CREATE TABLE xam_alert_email_def (
  email_id   numeric PRIMARY KEY DEFAULT nextval('xam_seq_email_id'),
  email_name varchar
);

CREATE TABLE xam_alert_def (
  alertdef_id numeric PRIMARY KEY DEFAULT nextval('xam_seq_alertdef_id'),
  context_id  numeric,
  question_id numeric,
  answer_val  varchar,
  alert_text  varchar,
  prio        numeric,
  role_id     numeric,
  email_id    numeric
);

CREATE TABLE xam_contexttype (
  contexttype_id   numeric PRIMARY KEY,
  contexttype_name varchar NOT NULL UNIQUE,
  type_description varchar,
  is_data          numeric NOT NULL DEFAULT 0,
  dialog           varchar
);

-- parent_id -1 = top level.
CREATE TABLE xam_context (
  context_id     numeric PRIMARY KEY DEFAULT nextval('xam_seq_context_id'),
  parent_id      numeric DEFAULT -1,
  contexttype_id numeric,
  context_name   varchar,
  context_code   varchar,
  layout         varchar,
  view_attribute numeric,
  acl_id         numeric DEFAULT nextval('xam_seq_acl_id')
);

CREATE TABLE xam_context_default (
  context_id         numeric,
  contexttype_id     numeric,
  default_context_id numeric,
  PRIMARY KEY (context_id, contexttype_id)
);

CREATE TABLE xam_context_lang (
  context_id   numeric,
  lang         varchar,
  context_name varchar,
  layout       varchar,
  PRIMARY KEY (context_id, lang)
);

CREATE TABLE xam_questiontype (
  questiontype_id          numeric PRIMARY KEY,
  questiontype_name        varchar NOT NULL UNIQUE,
  questiontype_description varchar,
  questiontype_hasanswers  numeric NOT NULL DEFAULT 0
);

CREATE TABLE xam_displaytype (
  displaytype_id          numeric PRIMARY KEY,
  questiontype_id         numeric,
  displaytype_name        varchar,
  displaytype_code        varchar,
  displaytype_format      varchar,
  displaytype_maxlength   numeric,
  displaytype_multiselect numeric,
  displaytype_rows        numeric,
  displaytype_cols        numeric,
  displaytype_linebreak   numeric
);

-- set_id = the set question of a member; set_order its order in the set.
CREATE TABLE xam_question (
  question_id          numeric PRIMARY KEY DEFAULT nextval('xam_seq_question_id'),
  questiontype_id      numeric,
  question_text        varchar,
  question_name        varchar,
  question_help        varchar,
  question_image       varchar,
  set_id               numeric,
  set_order            numeric,
  display_order        numeric,
  reference_context_id numeric
);

CREATE TABLE xam_question_lang (
  question_id   numeric,
  lang          varchar,
  question_text varchar,
  question_name varchar,
  PRIMARY KEY (question_id, lang)
);

-- At most one named set per question.
CREATE TABLE xam_question_nds (
  question_id numeric PRIMARY KEY,
  nds_id      numeric
);

CREATE TABLE xam_questionanswer (
  questionanswer_id             numeric PRIMARY KEY DEFAULT nextval('xam_seq_questionanswer_id'),
  question_id                   numeric,
  questionanswer_value          varchar,
  questionanswer_order          numeric,
  questionanswer_hasmanualinput numeric
);

CREATE TABLE xam_questionanswer_lang (
  questionanswer_id    numeric,
  lang                 varchar,
  questionanswer_value varchar,
  PRIMARY KEY (questionanswer_id, lang)
);

CREATE TABLE xam_questionsubject (
  questionsubject_id numeric PRIMARY KEY DEFAULT nextval('xam_seq_questionsubject_id'),
  question_id        numeric,
  context_id         numeric
);

CREATE TABLE xam_tag (
  tag_id numeric PRIMARY KEY DEFAULT nextval('xam_seq_tag_id'),
  tag    varchar UNIQUE
);

-- A question on a context. rights_* are bitmasks, one bit per role position.
CREATE TABLE xam_context_question (
  context_id      numeric,
  question_id     numeric,
  displaytype_id  numeric,
  default_value   varchar,
  mandatory       numeric,
  qunique         numeric,
  multiple        numeric,
  display_order   numeric,
  set_id          numeric,
  set_order       numeric,
  dashboard_order numeric,
  tag_id          numeric,
  rights_view     numeric,
  rights_create   numeric,
  rights_edit     numeric,
  PRIMARY KEY (context_id, question_id)
);

CREATE TABLE xam_context_question_event (
  context_question_event_id numeric PRIMARY KEY DEFAULT nextval('xam_seq_context_question_event_id'),
  context_id                numeric,
  question_id               numeric,
  answer                    numeric,
  action                    varchar,
  dst_question_id           varchar
);

CREATE TABLE xam_context_question_mapping (
  question_id        numeric,
  context_id         numeric,
  target_question_id numeric,
  source_attr        varchar
);

-- full_path = ancestors plus the instance itself; parent_path = ancestors only.
CREATE TABLE xam_instance (
  instance_id numeric PRIMARY KEY DEFAULT nextval('xam_seq_instance_id'),
  context_id  numeric,
  parent_id   numeric,
  subject_id  numeric,
  deleted     numeric DEFAULT 0,
  full_path   numeric[],
  parent_path numeric[]
);

CREATE TABLE xam_instance_dashboard (
  instance_id numeric,
  ug_id       numeric,
  hide        numeric,
  PRIMARY KEY (instance_id, ug_id)
);

-- dirty_flag -1 = draft intake.
CREATE TABLE xam_intake (
  intake_id          numeric PRIMARY KEY DEFAULT nextval('xam_seq_intake_id'),
  subject_id         numeric,
  context_id         numeric,
  filling_subject_id numeric,
  dirty_flag         numeric,
  intake_date        timestamp
);

CREATE TABLE xam_intake_answer (
  intake_answer_id  numeric PRIMARY KEY DEFAULT nextval('xam_seq_intake_answer_id'),
  intake_id         numeric,
  instance_id       numeric,
  question_id       numeric,
  questiontype_id   numeric,
  questionanswer_id numeric,
  answer_number     numeric,
  answer_text       varchar,
  answer_date       date,
  set_sequence      numeric,
  intake_sequence   numeric
);

-- The current answers of each instance.
CREATE TABLE xam_intake_answer_actual (
  instance_id        numeric,
  context_id         numeric,
  question_id        numeric,
  questiontype_id    numeric,
  tag_id             numeric,
  answer_number      numeric,
  answer_text        varchar,
  answer_date        date,
  intake_answer_file numeric
);

CREATE TABLE xam_jobdef (
  jobdef_id numeric PRIMARY KEY DEFAULT nextval('xam_seq_jobdef_id'),
  job_name  varchar
);

-- nds_type 1 = SQL, 2 = XAM ADDRESS, 3 = JSON.
CREATE TABLE xam_named_set (
  nds_id                numeric PRIMARY KEY DEFAULT nextval('xam_seq_nds_id'),
  nds_name              varchar,
  nds_text              varchar,
  nds_type              numeric,
  nds_view_context_code varchar,
  nds_edit_context_code varchar
);

CREATE TABLE xam_named_set_header (
  ndsh_id            numeric PRIMARY KEY DEFAULT nextval('xam_seq_ndsh_id'),
  nds_id             numeric,
  ndsh_header        varchar,
  ndsh_display_field varchar,
  ndsh_data_type     varchar,
  ndsh_data_field    varchar,
  display_order      numeric
);

-- parent_id -1 = top level; roles holds xam_roles ids.
CREATE TABLE xam_navigation (
  nav_id       numeric PRIMARY KEY DEFAULT nextval('xam_seq_nav_id'),
  parent_id    numeric DEFAULT -1,
  label        varchar,
  type         varchar,
  url          varchar,
  context_id   numeric,
  roles        numeric[],
  nav_order    numeric,
  is_default   numeric,
  add_context  numeric,
  edit_context numeric,
  view_context numeric,
  address      varchar,
  deleted      numeric DEFAULT 0
);

CREATE TABLE xam_navigation_lang (
  nav_id numeric,
  lang   varchar,
  label  varchar,
  PRIMARY KEY (nav_id, lang)
);

CREATE TABLE xam_roles (
  role_id   numeric PRIMARY KEY,
  role_name varchar
);

-- position = 1-based bit of the role in the rights_* masks; one position per role.
CREATE TABLE xam_role_position (
  role_id  numeric PRIMARY KEY,
  position numeric NOT NULL
);

CREATE TABLE xam_sequence_state (
  state_id    numeric PRIMARY KEY DEFAULT nextval('xam_seq_state_id'),
  instance_id numeric
);

-- subject_description = the login name.
CREATE TABLE xam_subject_user (
  subject_id          numeric PRIMARY KEY DEFAULT nextval('xam_seq_subject_id'),
  subject_description varchar
);

CREATE TABLE xam_task (
  task_id     numeric PRIMARY KEY DEFAULT nextval('xam_seq_task_id'),
  jobdef_id   numeric,
  state_id    numeric,
  role_id     numeric,
  user_id     numeric,
  active_date timestamp,
  has_seen    numeric
);

-- Answers of one save transaction, read back by trx_id in xam_process.process and xam_transactions.keep_draft.
CREATE TABLE xam_tmp_answer (
  intake_id    numeric,
  instance_id  numeric,
  question_id  numeric,
  field_id     varchar,
  answer       varchar,
  answer_else  varchar,
  set_sequence numeric,
  trx_id       varchar
);

-- The user of each save transaction, whose draft a tmpsave leaves (xam_transactions.keep_draft).
CREATE TABLE xam_transaction (
  trx_id  numeric PRIMARY KEY,
  user_id numeric
);

-- Each context with its DATA context: a DATA context itself, otherwise its nearest DATA ancestor.
CREATE VIEW xam_data_context AS
WITH RECURSIVE walk (context_id, ancestor_id, is_data, depth) AS (
  SELECT c.context_id, c.context_id, ct.is_data, 0
  FROM xam_context c
  LEFT JOIN xam_contexttype ct ON ct.contexttype_id = c.contexttype_id
  UNION ALL
  SELECT w.context_id, p.context_id, pt.is_data, w.depth + 1
  FROM walk w
  JOIN xam_context a ON a.context_id = w.ancestor_id
  JOIN xam_context p ON p.context_id = a.parent_id
  LEFT JOIN xam_contexttype pt ON pt.contexttype_id = p.contexttype_id
  WHERE w.is_data IS DISTINCT FROM 1 AND w.depth < 100
)
SELECT context_id, ancestor_id AS data_context_id
FROM walk
WHERE is_data = 1;
