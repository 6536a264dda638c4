-- Unqualified helpers in schema public.

-- Question type ids by name; numeric like xam_question.questiontype_id.
CREATE FUNCTION qtnumberid() RETURNS numeric LANGUAGE sql STABLE AS $$
  SELECT questiontype_id FROM xam_questiontype WHERE questiontype_name = 'number'
$$;

CREATE FUNCTION qtdateid() RETURNS numeric LANGUAGE sql STABLE AS $$
  SELECT questiontype_id FROM xam_questiontype WHERE questiontype_name = 'date'
$$;

CREATE FUNCTION qttextid() RETURNS numeric LANGUAGE sql STABLE AS $$
  SELECT questiontype_id FROM xam_questiontype WHERE questiontype_name = 'text'
$$;

CREATE FUNCTION qtsingleselquery() RETURNS numeric LANGUAGE sql STABLE AS $$
  SELECT questiontype_id FROM xam_questiontype WHERE questiontype_name = 'single_sel_q'
$$;

-- A number (as text) formatted for its display type: 'currency' gets 2 decimals with a '.' point, so that
-- kp_util.sanatizenumber still sorts it; anything else comes back as given. p_3 (always NULL) is unused.
CREATE FUNCTION xam_format(p_value text, p_displaytype_id numeric, p_3 text) RETURNS varchar
LANGUAGE sql STABLE AS $$
  SELECT (CASE
            WHEN kp_util.sanatizenumber(p_value) IS NOT NULL
             AND EXISTS (SELECT 1 FROM xam_displaytype d
                         WHERE d.displaytype_id = p_displaytype_id AND d.displaytype_code = 'currency')
            THEN round(kp_util.sanatizenumber(p_value), 2)::text
            ELSE p_value
          END)::varchar
$$;

-- The role (xam_role_position.role_id) of the current subject: the group, with the lowest position,
-- of the login account named by its xam_subject_user.subject_description. NULL when there is none.
-- No relation between two subjects is stored, so p_subject_id does not change the result.
CREATE FUNCTION xam_get_role_id(p_curr_subject_id numeric, p_subject_id numeric) RETURNS numeric
LANGUAGE sql STABLE AS $$
  SELECT rp.role_id
  FROM xam_subject_user su
  JOIN gen_ug u ON u.ug_name = su.subject_description AND u.type = 0
  CROSS JOIN LATERAL gen_authorization.groupsbyuser(u.ug_id, u.ug_id) g
  JOIN xam_role_position rp ON rp.role_id = g.ug_id
  WHERE su.subject_id = p_curr_subject_id
  ORDER BY rp.position, rp.role_id
  LIMIT 1
$$;

-- The text of a DynamicLabel question with its placeholders filled: {SUBJECT_ID}, {SUBJECT} (login name),
-- {TASK_ID}, {JOB_NAME}, {DATE} (today, DD-MM-YYYY), and {TAG} for any xam_tag: the answer to the question
-- with that tag in the task's instance or, failing that, its nearest ancestor ('' when unanswered).
CREATE FUNCTION xam_getdynamiclabel(p_text text, p_subject_id numeric, p_task_id numeric) RETURNS text
LANGUAGE plpgsql STABLE AS $$
DECLARE
  v_text text := p_text;
  v_instance_id numeric;
  v_tag text;
BEGIN
  IF v_text IS NULL OR strpos(v_text, '{') = 0 THEN
    RETURN v_text;
  END IF;
  v_text := replace(v_text, '{SUBJECT_ID}', coalesce(p_subject_id::text, ''));
  v_text := replace(v_text, '{SUBJECT}',
    coalesce((SELECT su.subject_description FROM xam_subject_user su WHERE su.subject_id = p_subject_id), ''));
  v_text := replace(v_text, '{TASK_ID}', coalesce(p_task_id::text, ''));
  v_text := replace(v_text, '{JOB_NAME}',
    coalesce((SELECT j.job_name FROM xam_task t JOIN xam_jobdef j ON j.jobdef_id = t.jobdef_id
              WHERE t.task_id = p_task_id), ''));
  v_text := replace(v_text, '{DATE}', to_char(current_date, 'DD-MM-YYYY'));

  SELECT ss.instance_id INTO v_instance_id
  FROM xam_task t JOIN xam_sequence_state ss ON ss.state_id = t.state_id
  WHERE t.task_id = p_task_id;

  FOR v_tag IN
    SELECT DISTINCT tg.tag
    FROM regexp_matches(v_text, '\{([^{}]+)\}', 'g') m
    JOIN xam_tag tg ON tg.tag = m[1]
  LOOP
    v_text := replace(v_text, '{' || v_tag || '}', coalesce((
      SELECT coalesce(ia.answer_text, to_char(ia.answer_date, 'DD-MM-YYYY'), ia.answer_number::text)
      FROM xam_instance i
      JOIN xam_intake_answer_actual ia ON ia.instance_id = i.instance_id OR ia.instance_id = ANY (i.full_path)
      JOIN xam_tag tg ON tg.tag_id = ia.tag_id AND tg.tag = v_tag
      WHERE i.instance_id = v_instance_id
      ORDER BY ia.instance_id = i.instance_id DESC, array_position(i.full_path, ia.instance_id) DESC NULLS LAST
      LIMIT 1), ''));
  END LOOP;
  RETURN v_text;
END
$$;
