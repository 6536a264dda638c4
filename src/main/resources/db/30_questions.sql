-- Set members (xam_questions) and named sets (xam_named_sets).

-- Makes the question the last member of the set: set_id and the next set_order on the question, and a member row
-- (the set's display_order, the next set_order, the set's rights) in every context that holds the set question.
-- p_3 (always NULL) is unused.
CREATE FUNCTION xam_questions.question_attach_sub(p_question_id numeric, p_set_question_id numeric, p_3 numeric)
RETURNS numeric LANGUAGE plpgsql AS $$
DECLARE
  v_order numeric := (SELECT coalesce(max(set_order), 0) + 1 FROM xam_question
                      WHERE set_id = p_set_question_id AND question_id <> p_question_id);
BEGIN
  UPDATE xam_question SET set_id = p_set_question_id, set_order = v_order WHERE question_id = p_question_id;
  INSERT INTO xam_context_question (context_id, question_id, displaytype_id, mandatory, qunique, display_order,
                                    set_id, set_order, rights_view, rights_create, rights_edit)
  SELECT s.context_id, q.question_id,
         (SELECT min(d.displaytype_id) FROM xam_displaytype d WHERE d.questiontype_id = q.questiontype_id),
         0, 0, s.display_order, p_set_question_id, v_order, s.rights_view, s.rights_create, s.rights_edit
  FROM xam_context_question s, xam_question q
  WHERE s.question_id = p_set_question_id AND s.set_id IS NULL AND q.question_id = p_question_id
  ON CONFLICT (context_id, question_id) DO UPDATE
  SET display_order = excluded.display_order, set_id = excluded.set_id, set_order = excluded.set_order;
  RETURN 0;
END
$$;

-- Takes the question out of the set: clears its set_id and set_order, removes its member rows from the contexts,
-- and closes the gap in set_order, so that the up/down moves of x.question_define_set (±1) stay swaps.
CREATE FUNCTION xam_questions.question_detach_sub(p_question_id numeric, p_set_question_id numeric)
RETURNS numeric LANGUAGE plpgsql AS $$
DECLARE
  v_order numeric := (SELECT set_order FROM xam_question
                      WHERE question_id = p_question_id AND set_id = p_set_question_id);
BEGIN
  UPDATE xam_question SET set_id = NULL, set_order = NULL
  WHERE question_id = p_question_id AND set_id = p_set_question_id;
  DELETE FROM xam_context_question WHERE question_id = p_question_id AND set_id = p_set_question_id;
  UPDATE xam_question SET set_order = set_order - 1 WHERE set_id = p_set_question_id AND set_order > v_order;
  UPDATE xam_context_question SET set_order = set_order - 1 WHERE set_id = p_set_question_id AND set_order > v_order;
  RETURN 0;
END
$$;

-- Named sets. nds_type 1 = SQL, 2 = XAM ADDRESS, 3 = JSON.
-- A SQL set's nds_text is a SELECT with a column instance_id and the columns its headers name (ndsh_display_field);
-- it may use $1 = the instance (list) or subject (getvalues, get_label) it is asked for, $2 = the user id and
-- $3 = the language. An XAM ADDRESS or JSON set yields no rows here: the lists read an address through
-- xam_address.list, and a JSON set is fetched by the browser from its data URL.

-- Adds a named set. o_result 0 = stored (o_id is its id); refused: 1 = no name or no text, 2 = the name is taken,
-- 3 = not a known type.
CREATE FUNCTION xam_named_sets.add(p_name text, p_text text, p_type numeric, p_view_context_code text,
  p_edit_context_code text, OUT o_result numeric, OUT o_id numeric)
LANGUAGE plpgsql AS $$
BEGIN
  o_result := CASE WHEN coalesce(p_name, '') = '' OR coalesce(p_text, '') = '' THEN 1
                   WHEN EXISTS (SELECT 1 FROM xam_named_set WHERE nds_name = p_name) THEN 2
                   WHEN p_type IS NULL OR p_type NOT IN (1, 2, 3) THEN 3
                   ELSE 0 END;
  IF o_result = 0 THEN
    INSERT INTO xam_named_set (nds_name, nds_text, nds_type, nds_view_context_code, nds_edit_context_code)
    VALUES (p_name, p_text, p_type, p_view_context_code, p_edit_context_code)
    RETURNING nds_id INTO o_id;
  END IF;
END
$$;

-- Changes a named set. 0 = stored; refused as in add (1 also when there is no such set).
CREATE FUNCTION xam_named_sets.modify(p_nds_id numeric, p_name text, p_text text, p_type numeric,
  p_view_context_code text, p_edit_context_code text) RETURNS numeric
LANGUAGE plpgsql AS $$
DECLARE
  v_result numeric := CASE
    WHEN coalesce(p_name, '') = '' OR coalesce(p_text, '') = ''
      OR NOT EXISTS (SELECT 1 FROM xam_named_set WHERE nds_id = p_nds_id) THEN 1
    WHEN EXISTS (SELECT 1 FROM xam_named_set WHERE nds_name = p_name AND nds_id <> p_nds_id) THEN 2
    WHEN p_type IS NULL OR p_type NOT IN (1, 2, 3) THEN 3
    ELSE 0 END;
BEGIN
  IF v_result = 0 THEN
    UPDATE xam_named_set
    SET nds_name = p_name, nds_text = p_text, nds_type = p_type, nds_view_context_code = p_view_context_code,
        nds_edit_context_code = p_edit_context_code
    WHERE nds_id = p_nds_id;
  END IF;
  RETURN v_result;
END
$$;

-- The options of the named set bound to the question (xam_question_nds): res_id = the row's instance_id (stored
-- as answer_number), res_value = its main column (the header with display_order 1; instance_id without one).
CREATE FUNCTION xam_named_sets.getvalues(p_question_id numeric, p_subject_id numeric, p_user_id numeric,
  p_lang text) RETURNS TABLE (res_id numeric, res_value varchar)
LANGUAGE plpgsql AS $$
DECLARE
  v_set xam_named_set;
  v_main varchar;
BEGIN
  SELECT s.* INTO v_set FROM xam_named_set s JOIN xam_question_nds qn ON qn.nds_id = s.nds_id
  WHERE qn.question_id = p_question_id AND s.nds_type = 1;
  IF v_set.nds_id IS NULL THEN
    RETURN;
  END IF;
  SELECT h.ndsh_display_field INTO v_main FROM xam_named_set_header h
  WHERE h.nds_id = v_set.nds_id AND h.display_order = 1;
  RETURN QUERY EXECUTE format('SELECT t.instance_id::numeric, t.%s::varchar FROM (%s) t',
                              coalesce(v_main, 'instance_id'), v_set.nds_text)
    USING p_subject_id, p_user_id, p_lang;
END
$$;

-- The label of option p_answer of the question's named set (at most one row). p_2 is the subject, always NULL.
CREATE FUNCTION xam_named_sets.get_label(p_question_id numeric, p_2 numeric, p_user_id numeric, p_lang text,
  p_answer numeric) RETURNS TABLE (label varchar)
LANGUAGE sql STABLE AS $$
  SELECT v.res_value FROM xam_named_sets.getvalues(p_question_id, p_2, p_user_id, p_lang) v
  WHERE v.res_id = p_answer LIMIT 1
$$;

-- The rows of a SQL named set for the instance, user and language: its headers' columns, display_order 1 first
-- and then by display_order, each cast to its ndsh_data_type, as the caller's column list declares them; only
-- rows whose text holds p_search (accents ignored) when it is given.
CREATE FUNCTION xam_named_sets.list(p_nds_id numeric, p_instance_id numeric, p_user_id numeric, p_lang text,
  p_search text) RETURNS SETOF record
LANGUAGE plpgsql AS $$
DECLARE
  v_text varchar := (SELECT nds_text FROM xam_named_set WHERE nds_id = p_nds_id AND nds_type = 1);
  v_cols text := (SELECT string_agg(format('t.%s::%s', ndsh_display_field, ndsh_data_type), ', '
                                    ORDER BY display_order)
                  FROM xam_named_set_header WHERE nds_id = p_nds_id AND display_order >= 1);
BEGIN
  IF v_text IS NULL OR v_cols IS NULL THEN
    RETURN;
  END IF;
  RETURN QUERY EXECUTE format('SELECT %s FROM (%s) t WHERE coalesce($4, '''') = '''''
                              ' OR kp_util.unaccent(t::text) ILIKE ''%%'' || kp_util.unaccent($4) || ''%%''',
                              v_cols, v_text)
    USING p_instance_id, p_user_id, p_lang, p_search;
END
$$;
