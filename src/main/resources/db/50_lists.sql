-- Lists: read permission per instance, delete, and the address lists of xam.instance_list, xam.instance_listblock
-- and xam.json.instance_list.

-- 1 when the user may read the instance: the auth_read of xam_contexts.get_permissions for its context.
CREATE FUNCTION xam_contexts.get_read_permission(p_user_id numeric, p_context_id numeric, p_instance_id numeric)
RETURNS numeric LANGUAGE plpgsql STABLE AS $$
BEGIN
  RETURN coalesce((SELECT p.auth_read FROM xam_contexts.get_permissions(p_user_id, p_context_id, p_instance_id) p
                   LIMIT 1), 0);
END
$$;

-- Marks the instance deleted (deleted = 1) and returns 0; 4 (and nothing changes) when the user lacks auth_inactive
-- on the instance's context.
CREATE FUNCTION xam_instances.instance_delete(p_instance_id numeric, p_user_id numeric) RETURNS numeric
LANGUAGE plpgsql AS $$
BEGIN
  IF coalesce((SELECT p.auth_inactive FROM xam_instance i
               CROSS JOIN LATERAL xam_contexts.get_permissions(p_user_id, i.context_id, i.instance_id) p
               WHERE i.instance_id = p_instance_id LIMIT 1), 0) <> 1 THEN
    RETURN 4;
  END IF;
  UPDATE xam_instance SET deleted = 1 WHERE instance_id = p_instance_id;
  RETURN 0;
END
$$;

-- An address is '<context_code>' or '<context_code>/<parent instance id>', e.g. 'ORDERS/$P_INSTANCE_ID$': the
-- instances of that context's data context, children of the parent when one is given ('' = no parent filter).

-- The context the address leads to (by its code; the raw template may still hold its placeholders).
CREATE FUNCTION xam_address.get_target_context(p_address text) RETURNS numeric LANGUAGE sql STABLE AS $$
  SELECT min(c.context_id) FROM xam_context c WHERE c.context_code = btrim(split_part(p_address, '/', 1))
$$;

-- The live instances the address selects, as (instance_id, c<display_order>_val varchar ... per question of the
-- list context, valued as in x.instance_list's crosstab, countall bigint): filtered on p_search (any column, accents
-- ignored), ordered by p_sort (an expression over the cN_val columns), page p_page_index of p_items_per_page rows
-- (-1 or NULL = all); countall is the total before paging. p_5 is unused.
CREATE FUNCTION xam_address.list(p_address text, p_sort text, p_page_index numeric, p_items_per_page numeric,
                                 p_5 integer, p_search text) RETURNS SETOF record
LANGUAGE plpgsql STABLE AS $$
DECLARE
  v_data numeric;
  v_list numeric;
  v_cols text := '';
  v_search text := '';
  v_size numeric := CASE WHEN p_items_per_page > 0 THEN p_items_per_page END;
  q record;
BEGIN
  SELECT g.p_data_context_id, g.p_list_context_id INTO v_data, v_list
  FROM xam_contexts.get_context_ids(xam_address.get_target_context(p_address), NULL) g;
  FOR q IN SELECT cq.question_id, cq.display_order, cq.displaytype_id FROM xam_context_question cq
           WHERE cq.context_id = v_list ORDER BY cq.display_order LOOP
    v_cols := v_cols || format(
      ', (SELECT CASE WHEN ia.questiontype_id = qttextid() THEN substring(ia.answer_text from ''^(.*)\^\^'')'
      ' WHEN ia.answer_date IS NOT NULL THEN to_char(ia.answer_date, ''DD-MM-YYYY'')'
      ' WHEN ia.answer_text IS NOT NULL THEN ia.answer_text'
      ' WHEN ia.intake_answer_file IS NOT NULL THEN ia.intake_answer_file::text'
      ' WHEN ia.answer_number IS NOT NULL THEN xam_format(ia.answer_number::text, %s, NULL) END'
      ' FROM xam_intake_answer_actual ia WHERE ia.question_id = %s AND ia.instance_id = ANY (i.full_path)'
      ' ORDER BY array_position(i.full_path, ia.instance_id) DESC LIMIT 1)::varchar AS c%s_val',
      coalesce(q.displaytype_id::text, 'NULL'), q.question_id, q.display_order);
    v_search := v_search || format(' OR kp_util.unaccent(c%s_val) ILIKE ''%%'' || kp_util.unaccent($2) || ''%%''',
                                   q.display_order);
  END LOOP;
  RETURN QUERY EXECUTE format(
    'SELECT x.*, count(*) OVER () FROM (SELECT i.instance_id%s FROM xam_instance i'
    ' WHERE i.context_id = $1 AND i.deleted = 0 AND ($3::numeric IS NULL OR i.parent_id = $3)) x'
    ' WHERE kp_util.is_empty($2) = 1%s'
    ' ORDER BY %s NULLS LAST, x.instance_id LIMIT $4 OFFSET ($5 - 1) * $4',
    v_cols, CASE WHEN v_search <> '' THEN ' OR (1=0' || v_search || ')' END,
    coalesce(nullif(btrim(p_sort), ''), 'x.instance_id'))
  USING v_data, p_search, kp_util.sanatizenumber(split_part(p_address, '/', 2)), v_size,
        greatest(coalesce(p_page_index, 1), 1);
END
$$;
