-- Forms (contexts) and their questions: xam_contexts, xam_questions (add/edit, translation), xam_intakes sync.

-- The context tree depth-first: the children of p_root (NULL or -1 = the top-level contexts) and everything below
-- them, level 1 at the top. srt_path is a run of fixed-width sibling ranks (by name), so a parent sorts directly
-- before its children.
CREATE FUNCTION xam_contexts.context_list(p_root numeric)
RETURNS TABLE (context_id numeric, parent_id numeric, contexttype_id numeric, context_name varchar,
               context_code varchar, layout varchar, acl_id numeric, level integer, srt_path varchar)
LANGUAGE sql STABLE AS $$
  WITH RECURSIVE ranked AS (
    SELECT c.*, lpad(row_number() OVER (PARTITION BY c.parent_id ORDER BY c.context_name, c.context_id)::text,
                     6, '0') AS rnk
    FROM xam_context c
  ), tree AS (
    SELECT r.context_id, r.parent_id, r.contexttype_id, r.context_name, r.context_code, r.layout, r.acl_id,
           1 AS level, r.rnk::varchar AS srt_path
    FROM ranked r
    WHERE r.parent_id = coalesce(p_root, -1)
    UNION ALL
    SELECT r.context_id, r.parent_id, r.contexttype_id, r.context_name, r.context_code, r.layout, r.acl_id,
           t.level + 1, (t.srt_path || r.rnk)::varchar
    FROM ranked r
    JOIN tree t ON r.parent_id = t.context_id
    WHERE t.level < 100
  )
  SELECT context_id, parent_id, contexttype_id, context_name, context_code, layout, acl_id, level, srt_path
  FROM tree
$$;

-- Inserts (p_question_id NULL) or updates a question and keeps its named set in xam_question_nds.
-- o_result 0 = ok; a type change is refused with 2 when the question has answers, 3 when it is on a form.
CREATE FUNCTION xam_questions.questionaddedit(p_question_id numeric, p_question_text text, p_question_help text,
  p_question_name text, p_questiontype_id numeric, p_question_image text, p_7 numeric, p_nds_id numeric,
  p_reference_context_id numeric DEFAULT NULL, OUT o_new_id numeric, OUT o_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
  v_type numeric;
BEGIN
  o_result := 0;
  IF p_question_id IS NULL THEN
    INSERT INTO xam_question (questiontype_id, question_text, question_name, question_help, question_image,
                              reference_context_id)
    VALUES (p_questiontype_id, p_question_text, p_question_name, p_question_help, p_question_image,
            p_reference_context_id)
    RETURNING question_id INTO o_new_id;
  ELSE
    o_new_id := p_question_id;
    SELECT questiontype_id INTO v_type FROM xam_question WHERE question_id = p_question_id;
    IF v_type IS DISTINCT FROM p_questiontype_id THEN
      IF EXISTS (SELECT 1 FROM xam_intake_answer WHERE question_id = p_question_id) THEN
        o_result := 2;
        RETURN;
      ELSIF EXISTS (SELECT 1 FROM xam_context_question WHERE question_id = p_question_id) THEN
        o_result := 3;
        RETURN;
      END IF;
    END IF;
    UPDATE xam_question
    SET questiontype_id = p_questiontype_id, question_text = p_question_text, question_name = p_question_name,
        question_help = p_question_help, question_image = p_question_image,
        reference_context_id = p_reference_context_id
    WHERE question_id = p_question_id;
  END IF;
  DELETE FROM xam_question_nds WHERE question_id = o_new_id;
  IF p_nds_id IS NOT NULL THEN
    INSERT INTO xam_question_nds (question_id, nds_id) VALUES (o_new_id, p_nds_id);
  END IF;
END
$$;

-- The contexttype ids of DATA and LIST.
CREATE FUNCTION xam_contexts.datatype() RETURNS numeric LANGUAGE sql STABLE AS $$
  SELECT contexttype_id FROM xam_contexttype WHERE contexttype_name = 'DATA'
$$;

CREATE FUNCTION xam_contexts.listtype() RETURNS numeric LANGUAGE sql STABLE AS $$
  SELECT contexttype_id FROM xam_contexttype WHERE contexttype_name = 'LIST'
$$;

-- The DATA context a context belongs to: itself when it is DATA, else its nearest DATA ancestor.
CREATE FUNCTION xam_contexts.get_data_context(p_context_id numeric) RETURNS numeric LANGUAGE sql STABLE AS $$
  SELECT data_context_id FROM xam_data_context WHERE context_id = p_context_id
$$;

-- The context and its ancestors; no row for NULL.
CREATE FUNCTION xam_contexts.context_parents(p_context_id numeric)
RETURNS TABLE (context_id numeric, contexttype_id numeric) LANGUAGE sql STABLE AS $$
  WITH RECURSIVE up AS (
    SELECT c.context_id, c.contexttype_id, c.parent_id, 1 AS depth FROM xam_context c WHERE c.context_id = p_context_id
    UNION ALL
    SELECT c.context_id, c.contexttype_id, c.parent_id, u.depth + 1
    FROM xam_context c JOIN up u ON c.context_id = u.parent_id
    WHERE u.depth < 100
  )
  SELECT context_id, contexttype_id FROM up
$$;

-- Creates (p_id NULL; parent -1 when none) or updates a context. On update a NULL or '' argument keeps the stored
-- value (fields that are not on the form); code and view attribute, always on the form, are cleared by it.
CREATE FUNCTION xam_contexts.context_addedit(p_id numeric, p_parent_id numeric, p_contexttype_id numeric,
  p_context_name text, p_context_code text, p_layout text, p_view_attribute numeric,
  OUT o_context_id numeric, OUT o_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
  IF p_id IS NULL THEN
    INSERT INTO xam_context (parent_id, contexttype_id, context_name, context_code, layout, view_attribute)
    VALUES (coalesce(p_parent_id, -1), p_contexttype_id, p_context_name, nullif(p_context_code, ''),
            nullif(p_layout, ''), p_view_attribute)
    RETURNING context_id INTO o_context_id;
  ELSE
    UPDATE xam_context
    SET parent_id = coalesce(p_parent_id, parent_id),
        contexttype_id = coalesce(p_contexttype_id, contexttype_id),
        context_name = coalesce(nullif(p_context_name, ''), context_name),
        context_code = nullif(p_context_code, ''),
        layout = coalesce(nullif(p_layout, ''), layout),
        view_attribute = p_view_attribute
    WHERE context_id = p_id;
    o_context_id := p_id;
  END IF;
  o_result := 0;
END
$$;

-- The default context of a non-data type for a context; NULL clears it.
CREATE FUNCTION xam_contexts.default_addedit(p_context_id numeric, p_contexttype_id numeric,
  p_default_context_id numeric) RETURNS numeric LANGUAGE plpgsql AS $$
BEGIN
  IF p_default_context_id IS NULL THEN
    DELETE FROM xam_context_default WHERE context_id = p_context_id AND contexttype_id = p_contexttype_id;
  ELSE
    INSERT INTO xam_context_default (context_id, contexttype_id, default_context_id)
    VALUES (p_context_id, p_contexttype_id, p_default_context_id)
    ON CONFLICT (context_id, contexttype_id) DO UPDATE SET default_context_id = EXCLUDED.default_context_id;
  END IF;
  RETURN 0;
END
$$;

-- Attaches a question at the end of a context (with the members of a set question), visible to every role.
-- Without a display type it gets the first one of its question type. p_4, p_7 and p_8 are unused.
CREATE FUNCTION xam_contexts.context_question_attach(p_context_id numeric, p_question_id numeric,
  p_displaytype_id numeric, p_4 numeric, p_default_value text, p_mandatory numeric, p_7 numeric, p_8 numeric,
  p_qunique numeric DEFAULT 0) RETURNS numeric LANGUAGE plpgsql AS $$
DECLARE
  v_order numeric := (SELECT coalesce(max(display_order), 0) + 1 FROM xam_context_question
                      WHERE context_id = p_context_id);
  v_rights numeric := (SELECT coalesce(sum(power(2, position - 1)), 0)::bigint FROM xam_role_position);
BEGIN
  INSERT INTO xam_context_question (context_id, question_id, displaytype_id, default_value, mandatory, qunique,
                                    display_order, set_id, set_order, rights_view, rights_create, rights_edit)
  SELECT p_context_id, q.question_id,
         coalesce(CASE WHEN q.question_id = p_question_id THEN p_displaytype_id END,
                  (SELECT min(d.displaytype_id) FROM xam_displaytype d WHERE d.questiontype_id = q.questiontype_id)),
         CASE WHEN q.question_id = p_question_id THEN nullif(p_default_value, '') END,
         CASE WHEN q.question_id = p_question_id THEN coalesce(p_mandatory, 0) ELSE 0 END,
         CASE WHEN q.question_id = p_question_id THEN coalesce(p_qunique, 0) ELSE 0 END,
         v_order, q.set_id, q.set_order, v_rights, v_rights, v_rights
  FROM xam_question q
  WHERE q.question_id = p_question_id OR q.set_id = p_question_id
  ON CONFLICT (context_id, question_id) DO NOTHING;
  RETURN 0;
END
$$;

-- Renumbers the top-level questions of a context 1..n: first those listed in p_order (its digit runs, e.g.
-- 'questions_12,questions_7' or '12,7'), then the others in their current order. Set members follow their set.
CREATE FUNCTION xam_contexts.context_question_order(p_context_id numeric, p_order text) RETURNS numeric
LANGUAGE plpgsql AS $$
BEGIN
  WITH listed AS (
    SELECT m[1]::numeric AS question_id, min(n) AS pos
    FROM regexp_matches(coalesce(p_order, ''), '([0-9]+)', 'g') WITH ORDINALITY AS t(m, n)
    GROUP BY 1
  ), numbered AS (
    SELECT cq.question_id, row_number() OVER (ORDER BY l.pos NULLS LAST, cq.display_order, cq.question_id) AS nr
    FROM xam_context_question cq LEFT JOIN listed l ON l.question_id = cq.question_id
    WHERE cq.context_id = p_context_id AND cq.set_id IS NULL
  )
  UPDATE xam_context_question cq SET display_order = n.nr
  FROM numbered n
  WHERE cq.context_id = p_context_id AND n.question_id = coalesce(cq.set_id, cq.question_id);
  RETURN 0;
END
$$;

-- Sets the tag of a question on a context, creating the tag once.
CREATE FUNCTION xam_contexts.context_question_set_tag(p_context_id numeric, p_question_id numeric, p_tag text)
RETURNS numeric LANGUAGE plpgsql AS $$
BEGIN
  INSERT INTO xam_tag (tag) VALUES (p_tag) ON CONFLICT (tag) DO NOTHING;
  UPDATE xam_context_question SET tag_id = (SELECT tag_id FROM xam_tag WHERE tag = p_tag)
  WHERE context_id = p_context_id AND question_id = p_question_id;
  RETURN 0;
END
$$;

-- The name and layout of a context in one language.
CREATE FUNCTION xam_contexts.context_savelang(p_context_id numeric, p_lang text, p_context_name text,
  p_layout text) RETURNS numeric LANGUAGE sql AS $$
  INSERT INTO xam_context_lang (context_id, lang, context_name, layout)
  VALUES (p_context_id, p_lang, p_context_name, p_layout)
  ON CONFLICT (context_id, lang) DO UPDATE SET context_name = EXCLUDED.context_name, layout = EXCLUDED.layout;
  SELECT 0::numeric
$$;

-- The text and name of a question in one language; an empty name is stored as NULL (the base name shows). p_5 (always
-- '') is unused.
CREATE FUNCTION xam_questions.question_savelang(p_question_id numeric, p_lang text, p_question_text text,
  p_question_name text, p_5 text) RETURNS numeric LANGUAGE sql AS $$
  INSERT INTO xam_question_lang (question_id, lang, question_text, question_name)
  VALUES (p_question_id, p_lang, p_question_text, nullif(p_question_name, ''))
  ON CONFLICT (question_id, lang) DO UPDATE
  SET question_text = EXCLUDED.question_text, question_name = EXCLUDED.question_name;
  SELECT 0::numeric
$$;

-- Inserts (p_alertdef_id NULL) or updates an alert; a NULL question makes it global.
CREATE FUNCTION xam_contexts.alertaddedit(p_alertdef_id numeric, p_context_id numeric, p_question_id numeric,
  p_answer_val text, p_alert_text text, p_prio numeric, p_role_id numeric, p_email_id numeric,
  OUT o_id numeric, OUT o_result numeric) LANGUAGE plpgsql AS $$
BEGIN
  IF p_alertdef_id IS NULL THEN
    INSERT INTO xam_alert_def (context_id, question_id, answer_val, alert_text, prio, role_id, email_id)
    VALUES (p_context_id, p_question_id, p_answer_val, p_alert_text, p_prio, p_role_id, p_email_id)
    RETURNING alertdef_id INTO o_id;
  ELSE
    UPDATE xam_alert_def
    SET context_id = p_context_id, question_id = p_question_id, answer_val = p_answer_val,
        alert_text = p_alert_text, prio = p_prio, role_id = p_role_id, email_id = p_email_id
    WHERE alertdef_id = p_alertdef_id;
    o_id := p_alertdef_id;
  END IF;
  o_result := 0;
END
$$;

-- Inserts (p_event_id NULL) or updates a display rule.
CREATE FUNCTION xam_contexts.contextquestioneventaddedit(p_event_id numeric, p_context_id numeric,
  p_question_id numeric, p_answer numeric, p_action text, p_dst_question_ids text,
  OUT o_id numeric, OUT o_result numeric) LANGUAGE plpgsql AS $$
BEGIN
  IF p_event_id IS NULL THEN
    INSERT INTO xam_context_question_event (context_id, question_id, answer, action, dst_question_id)
    VALUES (p_context_id, p_question_id, p_answer, p_action, p_dst_question_ids)
    RETURNING context_question_event_id INTO o_id;
  ELSE
    UPDATE xam_context_question_event
    SET context_id = p_context_id, question_id = p_question_id, answer = p_answer, action = p_action,
        dst_question_id = p_dst_question_ids
    WHERE context_question_event_id = p_event_id;
    o_id := p_event_id;
  END IF;
  o_result := 0;
END
$$;

-- Removes a question, and the members of its set, from a context.
CREATE FUNCTION public.xam_context_questiondelete(p_context_id numeric, p_question_id numeric) RETURNS numeric
LANGUAGE sql AS $$
  DELETE FROM xam_context_question
  WHERE context_id = p_context_id AND (question_id = p_question_id OR set_id = p_question_id);
  SELECT 0::numeric
$$;

-- Applies the context's current definition to the current answers of its instances: the question type and the
-- tag of each answered question. Returns the number of answers updated (0 for a NULL context). p_mode is unused.
CREATE FUNCTION xam_intakes.updateintakesfromcontext(p_context_id numeric, p_mode integer) RETURNS numeric
LANGUAGE plpgsql AS $$
DECLARE
  v_count integer;
BEGIN
  UPDATE xam_intake_answer_actual ia
  SET questiontype_id = q.questiontype_id, tag_id = cq.tag_id
  FROM xam_question q, xam_context_question cq
  WHERE ia.context_id = p_context_id AND q.question_id = ia.question_id
    AND cq.context_id = ia.context_id AND cq.question_id = ia.question_id;
  GET DIAGNOSTICS v_count = ROW_COUNT;
  RETURN v_count;
END
$$;
