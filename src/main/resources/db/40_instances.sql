-- Filling in forms (x.instance_addedit, x.instance_data): context ids, permissions, labels, the form's questions,
-- defaults and answers, save transactions and xam_process.process; hiding (x.instance_hide), popup and mail data
-- (json.popup, mail.mail); tasks opened, picked and done.
--
-- Text and file answers: the form reserves a document id (gen_documents.get_next_docid), posts the field as
-- '<doc_id>^^<text>' and the content under the variable named by STORAGE_F = <doc_id>, which the dialog saves as the
-- file '<doc_id>_xam_intake_answer'. process() records gen_document (doc_id, name = that file, title = <text>) and
-- keeps answer_number = intake_answer_file = doc_id. In xam_intake_answer_actual a text answer's answer_text is
-- '<file>^^<text>': x.instance_list loads the file named by the part before the last '^^'. The actual answers hold
-- one row per question (the lists' crosstab needs it): a multi_sel answer lists its options' texts in one row.

-- A new document id for an upload.
CREATE FUNCTION gen_documents.get_next_docid() RETURNS numeric LANGUAGE sql AS $$
  SELECT nextval('xam_seq_doc_id')::numeric
$$;

-- The context given by id, or by code when the id is NULL, with its DATA context, its LIST context (itself when it
-- is one, else the LIST default of the context or of its data context) and its VIEW context (likewise, else the
-- data context). Always one row.
CREATE FUNCTION xam_contexts.get_context_ids(p_context_id numeric, p_context_code text)
RETURNS TABLE (p_data_context_id numeric, p_list_context_id numeric, p_view_context_id numeric)
LANGUAGE sql STABLE AS $$
  WITH c AS (
    SELECT c.context_id, ct.contexttype_name, dc.data_context_id
    FROM (SELECT 1) one
    LEFT JOIN xam_context c ON c.context_id = coalesce(p_context_id,
      (SELECT min(x.context_id) FROM xam_context x WHERE x.context_code = nullif(p_context_code, '')))
    LEFT JOIN xam_contexttype ct ON ct.contexttype_id = c.contexttype_id
    LEFT JOIN xam_data_context dc ON dc.context_id = c.context_id
  ), d AS (
    SELECT c.*, t.contexttype_name AS type_name,
           (SELECT cd.default_context_id FROM xam_context_default cd
            WHERE cd.contexttype_id = t.contexttype_id AND cd.context_id IN (c.context_id, c.data_context_id)
            ORDER BY cd.context_id = c.context_id DESC LIMIT 1) AS default_id
    FROM c CROSS JOIN xam_contexttype t
    WHERE t.contexttype_name IN ('LIST', 'VIEW')
  )
  SELECT min(data_context_id),
         min(CASE WHEN type_name = 'LIST' THEN CASE WHEN contexttype_name = 'LIST' THEN context_id ELSE default_id END END),
         min(CASE WHEN type_name = 'VIEW' THEN CASE WHEN contexttype_name = 'VIEW' THEN context_id
                                                    ELSE coalesce(default_id, data_context_id) END END)
  FROM d
$$;

-- Rights: no rights are stored beyond the data (xam_context.acl_id has no table), so every active login account
-- may create, read, change, deactivate and delete the instances of an existing context, except that an instance
-- that is deleted may only be read. 1 = allowed, 0 = not.
CREATE FUNCTION xam_contexts.get_permissions(p_user_id numeric, p_context_id numeric, p_instance_id numeric DEFAULT NULL)
RETURNS TABLE (auth_create numeric, auth_read numeric, auth_update numeric, auth_inactive numeric, auth_delete numeric)
LANGUAGE sql STABLE AS $$
  SELECT a.ok, a.ok, a.live, a.live, a.live
  FROM (SELECT ok, CASE WHEN ok = 1 AND NOT EXISTS (SELECT 1 FROM xam_instance i
                                                    WHERE i.instance_id = p_instance_id AND i.deleted = 1)
                        THEN 1 ELSE 0 END::numeric AS live
        FROM (SELECT CASE WHEN EXISTS (SELECT 1 FROM gen_ug u WHERE u.ug_id = p_user_id AND u.type = 0 AND u.is_active = 1)
                           AND EXISTS (SELECT 1 FROM xam_context c WHERE c.context_id = p_context_id)
                          THEN 1 ELSE 0 END::numeric AS ok) o) a
$$;

-- Title and grid header of a dialog: the context's name (in p_lang when translated), and the instance's label (its
-- answer to the context's display_order 1 question), or the context's name when there is none.
CREATE FUNCTION xam_instances.get_dialog_labels(p_context_id numeric, p_instance_id numeric, p_lang text DEFAULT NULL,
  OUT p_data_label text, OUT p_view_label text) LANGUAGE sql STABLE AS $$
  SELECT n.name, coalesce(l.label, n.name)
  FROM (SELECT (SELECT coalesce(cl.context_name, c.context_name) FROM xam_context c
                LEFT JOIN xam_context_lang cl ON cl.context_id = c.context_id AND cl.lang = p_lang
                WHERE c.context_id = p_context_id)::text AS name) n
  LEFT JOIN LATERAL (
    SELECT coalesce(ia.answer_text, to_char(ia.answer_date, 'DD-MM-YYYY'), ia.answer_number::text) AS label
    FROM xam_instance i
    JOIN xam_context_question cq ON cq.context_id = i.context_id AND cq.display_order = 1
    JOIN xam_intake_answer_actual ia ON ia.instance_id = i.instance_id AND ia.question_id = cq.question_id
    WHERE i.instance_id = p_instance_id
    ORDER BY cq.set_order NULLS FIRST LIMIT 1) l ON true
$$;

-- Hides the instance on the user's dashboard; returns 0.
CREATE FUNCTION xam_instances.instance_hide(p_instance_id numeric, p_user_id numeric) RETURNS numeric
LANGUAGE plpgsql AS $$
BEGIN
  INSERT INTO xam_instance_dashboard (instance_id, ug_id, hide)
  SELECT i.instance_id, p_user_id, 1 FROM xam_instance i WHERE i.instance_id = p_instance_id
  ON CONFLICT (instance_id, ug_id) DO UPDATE SET hide = 1;
  RETURN 0;
END
$$;

-- The instance's current answers with the tag of their question on the instance's context. p_mode (mail.mail
-- passes 3) does not change the result.
CREATE FUNCTION xam_instances.get_instance_answers(p_instance_id numeric, p_mode integer)
RETURNS TABLE (tag_id numeric, questiontype_id numeric, answer_number numeric, answer_text varchar, answer_date date,
               intake_answer_file numeric)
LANGUAGE sql STABLE AS $$
  SELECT cq.tag_id, ia.questiontype_id, ia.answer_number, ia.answer_text, ia.answer_date, ia.intake_answer_file
  FROM xam_intake_answer_actual ia
  LEFT JOIN xam_context_question cq ON cq.context_id = ia.context_id AND cq.question_id = ia.question_id
  WHERE ia.instance_id = p_instance_id
$$;

-- The instance's current answers to the questions tagged p_tag on its context.
CREATE FUNCTION xam_instances.get_value_by_tag(p_instance_id numeric, p_tag text)
RETURNS TABLE (question_id numeric, questiontype_id numeric, answer_number numeric, answer_date date,
               answer_text varchar, intake_answer_file numeric)
LANGUAGE sql STABLE AS $$
  SELECT ia.question_id, ia.questiontype_id, ia.answer_number, ia.answer_date, ia.answer_text, ia.intake_answer_file
  FROM xam_intake_answer_actual ia
  JOIN xam_context_question cq ON cq.context_id = ia.context_id AND cq.question_id = ia.question_id
  JOIN xam_tag t ON t.tag_id = cq.tag_id
  WHERE ia.instance_id = p_instance_id AND t.tag = p_tag
$$;

-- The template with each {TAG} replaced by the instance's answer(s) for that tag ('' when unanswered):
-- a date as DD-MM-YYYY, else the text, else the number. p_context_id does not change the result.
CREATE FUNCTION xam_instances.instance_tag_template(p_template text, p_context_id numeric, p_instance_id numeric)
RETURNS text LANGUAGE plpgsql STABLE AS $$
DECLARE
  v_text text := p_template;
  v_tag text;
BEGIN
  FOR v_tag IN SELECT DISTINCT m[1] FROM regexp_matches(coalesce(p_template, ''), '\{([^{}]+)\}', 'g') m LOOP
    v_text := replace(v_text, '{' || v_tag || '}', coalesce((
      SELECT string_agg(coalesce(to_char(v.answer_date, 'DD-MM-YYYY'), v.answer_text, v.answer_number::text), ', '
                        ORDER BY v.question_id)
      FROM xam_instances.get_value_by_tag(p_instance_id, v_tag) v), ''));
  END LOOP;
  RETURN v_text;
END
$$;

-- The questions of a context for the form, with their settings and rights bitmasks, question text in p_lang when
-- translated. p_intake_id, p_subject_id and p_curr_subject_id do not change the result.
CREATE FUNCTION xam_intakes.context_questions(p_context_id numeric, p_intake_id numeric, p_subject_id numeric,
  p_curr_subject_id numeric, p_lang text)
RETURNS TABLE (question_id numeric, questiontype_id numeric, question_text varchar, question_help varchar,
               displaytype_id numeric, default_value varchar, mandatory numeric, qunique numeric, multiple numeric,
               set_id numeric, set_order numeric, display_order numeric, context_id numeric, rights_view numeric,
               rights_create numeric, rights_edit numeric)
LANGUAGE sql STABLE AS $$
  SELECT q.question_id, q.questiontype_id, coalesce(ql.question_text, q.question_text), q.question_help,
         cq.displaytype_id, cq.default_value, cq.mandatory, cq.qunique, cq.multiple, cq.set_id, cq.set_order,
         cq.display_order, cq.context_id, cq.rights_view, cq.rights_create, cq.rights_edit
  FROM xam_context_question cq
  JOIN xam_question q ON q.question_id = cq.question_id
  LEFT JOIN xam_question_lang ql ON ql.question_id = q.question_id AND ql.lang = p_lang
  WHERE cq.context_id = p_context_id
$$;

-- The next number for an autonumber format: the format followed by 1 + the highest number already given with it.
CREATE FUNCTION xam_intakes.getautonumber(p_format text) RETURNS text LANGUAGE sql STABLE AS $$
  SELECT p_format || (coalesce(max(kp_util.sanatizenumber(substr(ia.answer_text, length(p_format) + 1))), 0) + 1)
  FROM xam_intake_answer_actual ia
  JOIN xam_questiontype qt ON qt.questiontype_id = ia.questiontype_id AND qt.questiontype_name = 'autonumber'
  WHERE left(ia.answer_text, length(p_format)) = p_format
$$;

-- A question's default: the stored text with each {TAG} filled from the given instance (on add: the parent), as
-- instance_tag_template does. '#NAME#' is left as it is; the caller turns it into the engine variable %NAME%.
CREATE FUNCTION xam_intakes.getdefaultvalue(p_default text, p_context_id numeric, p_subject_id numeric,
  p_user_id numeric, p_instance_id numeric) RETURNS text LANGUAGE sql STABLE AS $$
  SELECT xam_instances.instance_tag_template(p_default, p_context_id, p_instance_id)
$$;

-- The current answers of a question in an instance: the rows of its latest intake that hold a value. Arguments 1-2
-- arrive raw; the instance fixes the subject, and 'last' is the only mode.
CREATE FUNCTION xam_grid.get_answers(p_subject_id text, p_question_id text, p_instance_id numeric, p_mode text)
RETURNS TABLE (intake_answer_id numeric, question_id numeric, questiontype_id numeric, questionanswer_id numeric,
               answer_number numeric, answer_text varchar, answer_date date, set_sequence numeric)
LANGUAGE sql STABLE AS $$
  SELECT ia.intake_answer_id, ia.question_id, ia.questiontype_id, ia.questionanswer_id, ia.answer_number,
         ia.answer_text, ia.answer_date, ia.set_sequence
  FROM xam_intake_answer ia
  WHERE ia.instance_id = p_instance_id AND ia.question_id = kp_util.sanatizenumber(p_question_id)
    AND ia.intake_sequence = (SELECT max(x.intake_sequence) FROM xam_intake_answer x
                              WHERE x.instance_id = ia.instance_id AND x.question_id = ia.question_id)
    AND num_nonnulls(ia.questionanswer_id, ia.answer_number, ia.answer_text, ia.answer_date) > 0
  ORDER BY ia.set_sequence, ia.intake_answer_id
$$;

-- Opens a save transaction of the user: a new id for its xam_tmp_answer rows.
CREATE FUNCTION xam_transactions.create_trx(p_session_id text, p_user_id numeric, OUT p_trx_id numeric)
LANGUAGE sql AS $$
  INSERT INTO xam_transaction (trx_id, user_id) VALUES (nextval('xam_seq_trx_id'), p_user_id) RETURNING trx_id
$$;

-- Removes the user's draft of the instance: the intakes with dirty_flag -1 for the instance's subject and context
-- filled by the user's subject (the form shows the newest instead of the current answers), with their answers.
CREATE FUNCTION xam_transactions.drop_draft(p_user_id numeric, p_instance_id numeric) RETURNS void
LANGUAGE sql AS $$
  WITH d AS (
    DELETE FROM xam_intake k USING xam_instance i, gen_ug u, xam_subject_user su
    WHERE i.instance_id = p_instance_id AND k.subject_id = i.subject_id AND k.context_id = i.context_id
      AND k.dirty_flag = -1 AND u.ug_id = p_user_id AND su.subject_description = u.ug_name
      AND k.filling_subject_id = su.subject_id
    RETURNING k.intake_id)
  DELETE FROM xam_intake_answer a USING d WHERE a.intake_id = d.intake_id
$$;

-- A tmpsave's draft: each xam_tmp_answer row of an existing instance (re)makes the transaction user's draft of that
-- instance (dirty_flag -1, in place of an older one) with the transaction's answers to it, as posted. A save's
-- process() removes it again.
CREATE FUNCTION xam_transactions.keep_draft() RETURNS trigger LANGUAGE plpgsql AS $$
DECLARE
  v_instance_id numeric := kp_util.sanatizenumber(substring(NEW.field_id from '^(.*)-[0-9]{4}$'));
  v_user_id numeric := (SELECT x.user_id FROM xam_transaction x WHERE x.trx_id = kp_util.sanatizenumber(NEW.trx_id));
  v_intake_id numeric;
BEGIN
  PERFORM xam_transactions.drop_draft(v_user_id, v_instance_id);
  INSERT INTO xam_intake (subject_id, context_id, filling_subject_id, dirty_flag, intake_date)
  SELECT i.subject_id, i.context_id, min(su.subject_id), -1, clock_timestamp()
  FROM xam_instance i, gen_ug u
  JOIN xam_subject_user su ON su.subject_description = u.ug_name
  WHERE i.instance_id = v_instance_id AND u.ug_id = v_user_id AND u.type = 0
  GROUP BY i.subject_id, i.context_id
  RETURNING intake_id INTO v_intake_id;
  INSERT INTO xam_intake_answer (intake_id, instance_id, question_id, answer_text, set_sequence)
  SELECT v_intake_id, v_instance_id, t.question_id, t.answer, t.set_sequence
  FROM xam_tmp_answer t
  WHERE v_intake_id IS NOT NULL AND t.trx_id = NEW.trx_id
    AND kp_util.sanatizenumber(substring(t.field_id from '^(.*)-[0-9]{4}$')) = v_instance_id;
  RETURN NULL;
END
$$;
CREATE TRIGGER xam_tmp_answer_draft AFTER INSERT ON xam_tmp_answer
FOR EACH ROW EXECUTE FUNCTION xam_transactions.keep_draft();

-- Turns the transaction's xam_tmp_answer rows into intakes. Each field id is '<instance id>-<question id>' (answers
-- to that instance) or '<row>[_<context id>]-<question id>' (a new instance of that context, else of p_context_id as
-- for 'N-<question id>' of x.json.instance_list; child of p_instance_id
-- when given, its subject the user's). Per instance: a new intake by the user's subject, one xam_intake_answer per
-- posted value (intake_sequence = intake id, so the latest wins; an emptied answer is kept as a row without value),
-- the posted questions' current answers replaced in xam_intake_answer_actual, and gen_document for text/file
-- answers. The rows are then removed. p_result 0 = ok, 4 = not authorised (no create right for a new instance, no
-- update right for an existing one); the caller rolls back on anything but 0. p_new_instance_id = the new instance,
-- else p_instance_id or the instance answered.
CREATE FUNCTION xam_process.process(p_trx_id text, p_user_id numeric, p_instance_id numeric,
  p_context_id numeric DEFAULT NULL, OUT p_result numeric, OUT p_new_instance_id numeric) LANGUAGE plpgsql AS $$
DECLARE
  v_subject_id numeric := (SELECT min(su.subject_id) FROM gen_ug u
                           JOIN xam_subject_user su ON su.subject_description = u.ug_name
                           WHERE u.ug_id = p_user_id AND u.type = 0);
  v_target record;
  v_instance xam_instance;
  v_intake_id numeric;
BEGIN
  p_result := 0;
  p_new_instance_id := p_instance_id;
  FOR v_target IN
    SELECT f.prefix, i.instance_id,
           coalesce(i.context_id, kp_util.sanatizenumber(substring(f.prefix from '_([0-9]+)$')), p_context_id) AS context_id
    FROM (SELECT DISTINCT substring(t.field_id from '^(.*)-[0-9]{4}$') AS prefix
          FROM xam_tmp_answer t WHERE t.trx_id = p_trx_id) f
    LEFT JOIN xam_instance i ON i.instance_id = kp_util.sanatizenumber(f.prefix)
  LOOP
    IF (SELECT CASE WHEN v_target.instance_id IS NULL THEN g.auth_create ELSE g.auth_update END
        FROM xam_data_context dc
        CROSS JOIN LATERAL xam_contexts.get_permissions(p_user_id, dc.data_context_id, v_target.instance_id) g
        WHERE dc.context_id = v_target.context_id) IS DISTINCT FROM 1 THEN
      p_result := 4;
      RETURN;
    END IF;

    IF v_target.instance_id IS NULL THEN
      INSERT INTO xam_instance (instance_id, context_id, parent_id, subject_id, deleted, full_path, parent_path)
      SELECT n.id, v_target.context_id, p.instance_id, v_subject_id, 0,
             coalesce(p.full_path, '{}') || n.id, coalesce(p.full_path, '{}')
      FROM (SELECT nextval('xam_seq_instance_id')::numeric AS id) n
      LEFT JOIN xam_instance p ON p.instance_id = p_instance_id
      RETURNING * INTO v_instance;
      p_new_instance_id := v_instance.instance_id;
    ELSE
      SELECT * INTO v_instance FROM xam_instance WHERE instance_id = v_target.instance_id;
      p_new_instance_id := coalesce(p_new_instance_id, v_instance.instance_id);
    END IF;

    -- A save ends the user's tmpsave draft of the instance.
    PERFORM xam_transactions.drop_draft(p_user_id, v_instance.instance_id);
    INSERT INTO xam_intake (subject_id, context_id, filling_subject_id, dirty_flag, intake_date)
    VALUES (v_instance.subject_id, v_instance.context_id, v_subject_id, 0, clock_timestamp())
    RETURNING intake_id INTO v_intake_id;

    -- number: answer_number; date: answer_date (DD-MM-YYYY); single/multi_sel: questionanswer_id (multi_sel one row
    -- per comma-separated option) with the manual input as text; single_sel_q: the option id with its label;
    -- text/file_q: the doc id with the text or file name; anything else: the text.
    INSERT INTO xam_intake_answer (intake_id, instance_id, question_id, questiontype_id, questionanswer_id,
                                   answer_number, answer_text, answer_date, set_sequence, intake_sequence)
    SELECT v_intake_id, v_instance.instance_id, a.question_id, a.questiontype_id,
           CASE WHEN a.qt IN ('single_sel', 'multi_sel') THEN kp_util.sanatizenumber(a.val) END,
           CASE WHEN a.qt IN ('number', 'text', 'file_q', 'single_sel_q')
                THEN kp_util.sanatizenumber(replace(a.val, ',', '.')) END,
           CASE WHEN a.qt IN ('number', 'date') THEN NULL
                WHEN a.qt IN ('single_sel', 'multi_sel', 'single_sel_q', 'text', 'file_q') THEN a.answer_else
                ELSE a.val END,
           CASE WHEN a.qt = 'date' THEN kp_util.sanatizedate(a.val) END,
           a.set_sequence, v_intake_id
    FROM (SELECT t.question_id, t.answer_else, t.set_sequence, q.questiontype_id, qt.questiontype_name AS qt,
                 unnest(CASE WHEN qt.questiontype_name = 'multi_sel' THEN string_to_array(t.answer, ',')
                             ELSE ARRAY[t.answer] END) AS val
          FROM xam_tmp_answer t
          JOIN xam_question q ON q.question_id = t.question_id
          JOIN xam_questiontype qt ON qt.questiontype_id = q.questiontype_id
          WHERE t.trx_id = p_trx_id AND substring(t.field_id from '^(.*)-[0-9]{4}$') = v_target.prefix) a;

    INSERT INTO gen_document (doc_id, name, title)
    SELECT DISTINCT ON (ia.answer_number) ia.answer_number, ia.answer_number::text || '_xam_intake_answer', ia.answer_text
    FROM xam_intake_answer ia
    JOIN xam_questiontype qt ON qt.questiontype_id = ia.questiontype_id AND qt.questiontype_name IN ('text', 'file_q')
    WHERE ia.intake_id = v_intake_id AND ia.answer_number IS NOT NULL
    ON CONFLICT (doc_id) DO UPDATE SET title = EXCLUDED.title;

    DELETE FROM xam_intake_answer_actual x
    WHERE x.instance_id = v_instance.instance_id
      AND x.question_id IN (SELECT ia.question_id FROM xam_intake_answer ia WHERE ia.intake_id = v_intake_id);
    INSERT INTO xam_intake_answer_actual (instance_id, context_id, question_id, questiontype_id, tag_id,
                                          answer_number, answer_text, answer_date, intake_answer_file)
    SELECT ia.instance_id, v_instance.context_id, ia.question_id, min(ia.questiontype_id), min(cq.tag_id),
           CASE WHEN count(*) = 1 THEN min(coalesce(ia.answer_number, ia.questionanswer_id)) END,
           string_agg(CASE WHEN qt.questiontype_name = 'text'
                           THEN ia.answer_number || '_xam_intake_answer^^' || coalesce(ia.answer_text, '')
                           ELSE coalesce(ia.answer_text, qa.questionanswer_value) END, ', ' ORDER BY ia.intake_answer_id),
           min(ia.answer_date),
           min(CASE WHEN qt.questiontype_name IN ('text', 'file_q') THEN ia.answer_number END)
    FROM xam_intake_answer ia
    JOIN xam_questiontype qt ON qt.questiontype_id = ia.questiontype_id
    LEFT JOIN xam_questionanswer qa ON qa.questionanswer_id = ia.questionanswer_id
    LEFT JOIN xam_context_question cq ON cq.context_id = v_instance.context_id AND cq.question_id = ia.question_id
    WHERE ia.intake_id = v_intake_id
      AND num_nonnulls(ia.questionanswer_id, ia.answer_number, ia.answer_text, ia.answer_date) > 0
    GROUP BY ia.instance_id, ia.question_id;
  END LOOP;
  DELETE FROM xam_tmp_answer WHERE trx_id = p_trx_id;
END
$$;

-- Marks a new task (has_seen 0) as opened (3, "Gestart"); p_result 0.
CREATE FUNCTION xam_sequences.mark_task_opened(p_task_id numeric, OUT p_result numeric) LANGUAGE plpgsql AS $$
BEGIN
  UPDATE xam_task SET has_seen = 3 WHERE task_id = p_task_id AND has_seen = 0;
  p_result := 0;
END
$$;

-- Records the instance as the result of the task: the instance of the task's sequence state (a new state when the
-- task has none). p_result 0, 1 = no such task. p_context_id does not change the result.
CREATE FUNCTION xam_handler_chy.select_instance(p_task_id numeric, p_context_id numeric, p_instance_id numeric,
  OUT p_result numeric) LANGUAGE plpgsql AS $$
DECLARE
  v_state_id numeric;
BEGIN
  SELECT t.state_id INTO v_state_id FROM xam_task t WHERE t.task_id = p_task_id;
  IF NOT FOUND THEN
    p_result := 1;
    RETURN;
  END IF;
  INSERT INTO xam_sequence_state (state_id, instance_id)
  VALUES (coalesce(v_state_id, nextval('xam_seq_state_id')), p_instance_id)
  ON CONFLICT (state_id) DO UPDATE SET instance_id = EXCLUDED.instance_id
  RETURNING state_id INTO v_state_id;
  UPDATE xam_task SET state_id = v_state_id WHERE task_id = p_task_id;
  p_result := 0;
END
$$;

-- Closes the task (has_seen 9 = done; x.task_list lists only 0 and 3) and returns the next open task of the same
-- sequence state (oldest first), NULL when none. p_result 0, 1 = no such task. p_user_id does not change the result.
CREATE FUNCTION xam_handler_chy.mark_done(p_task_id numeric, p_user_id numeric,
  OUT p_result numeric, OUT p_next_task_id numeric) LANGUAGE plpgsql AS $$
BEGIN
  UPDATE xam_task SET has_seen = 9 WHERE task_id = p_task_id;
  p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
  SELECT n.task_id INTO p_next_task_id
  FROM xam_task t JOIN xam_task n ON n.state_id = t.state_id AND n.task_id <> t.task_id AND n.has_seen IN (0, 3)
  WHERE t.task_id = p_task_id
  ORDER BY n.active_date NULLS LAST, n.task_id LIMIT 1;
END
$$;
