-- Navigation (xam_navigation) and the helpers of menutop and xam.menu.

-- The tree below p_root (NULL or -1: the whole tree), depth-first; live rows only, so a deleted item hides its
-- subtree. level 1 = the children of the root. srt_path orders each item after its parent, siblings by nav_order.
CREATE FUNCTION xam_navigations.navigation_list(p_root numeric)
RETURNS TABLE (nav_id numeric, parent_id numeric, type varchar, label varchar, context_id numeric, level integer,
               srt_path varchar)
LANGUAGE sql STABLE AS $$
  WITH RECURSIVE tree AS (
    SELECT n.nav_id, n.parent_id, n.type, n.label, n.context_id, 1 AS level,
           (to_char(coalesce(n.nav_order, 0), 'FM000000000.0000') || '_' || to_char(n.nav_id, 'FM0000000000'))::varchar
             AS srt_path
    FROM xam_navigation n
    WHERE n.parent_id = coalesce(p_root, -1) AND n.deleted = 0
    UNION ALL
    SELECT n.nav_id, n.parent_id, n.type, n.label, n.context_id, t.level + 1,
           (t.srt_path || '/' || to_char(coalesce(n.nav_order, 0), 'FM000000000.0000') || '_'
             || to_char(n.nav_id, 'FM0000000000'))::varchar
    FROM tree t
    JOIN xam_navigation n ON n.parent_id = t.nav_id AND n.deleted = 0
  )
  SELECT * FROM tree
$$;

-- The item and its ancestors; level 1 = the item, counting upward, so "order by level desc" starts at the top.
CREATE FUNCTION xam_navigations.navigation_reverse_list(p_nav_id numeric)
RETURNS TABLE (nav_id numeric, parent_id numeric, label varchar, context_id numeric, level integer)
LANGUAGE sql STABLE AS $$
  WITH RECURSIVE up AS (
    SELECT n.nav_id, n.parent_id, n.label, n.context_id, 1 AS level
    FROM xam_navigation n
    WHERE n.nav_id = p_nav_id
    UNION ALL
    SELECT n.nav_id, n.parent_id, n.label, n.context_id, u.level + 1
    FROM up u
    JOIN xam_navigation n ON n.nav_id = u.parent_id
  )
  SELECT * FROM up
$$;

-- Inserts the item (i_nav_id NULL) or updates it, live in both cases. A missing parent means top level (-1).
-- p_result 0 = ok, 1 = no such item.
CREATE FUNCTION xam_navigations.navigation_addedit(i_nav_id numeric, p_parent_id numeric, p_label text, p_type text,
  p_context_id numeric, p_url text, p_roles numeric[], p_nav_order numeric, p_is_default numeric,
  p_edit_context numeric, p_add_context numeric, p_view_context numeric, p_address text,
  OUT p_nav_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
  p_result := 0;
  IF i_nav_id IS NULL THEN
    INSERT INTO xam_navigation (parent_id, label, type, url, context_id, roles, nav_order, is_default,
                                edit_context, add_context, view_context, address, deleted)
    VALUES (coalesce(p_parent_id, -1), p_label, p_type, nullif(p_url, ''), p_context_id, p_roles, p_nav_order,
            p_is_default, p_edit_context, p_add_context, p_view_context, nullif(p_address, ''), 0)
    RETURNING nav_id INTO p_nav_id;
  ELSE
    UPDATE xam_navigation
    SET parent_id = coalesce(p_parent_id, -1), label = p_label, type = p_type, url = nullif(p_url, ''),
        context_id = p_context_id, roles = p_roles, nav_order = p_nav_order, is_default = p_is_default,
        edit_context = p_edit_context, add_context = p_add_context, view_context = p_view_context,
        address = nullif(p_address, ''), deleted = 0
    WHERE nav_id = i_nav_id;
    p_nav_id := i_nav_id;
    IF NOT FOUND THEN
      p_result := 1;
    END IF;
  END IF;
END
$$;

-- Stores the item's label for p_lang; an empty label removes it, so readers fall back to the base label.
CREATE FUNCTION xam_navigations.navigation_savelang(p_nav_id numeric, p_label text, p_lang text) RETURNS numeric
LANGUAGE plpgsql AS $$
BEGIN
  IF coalesce(p_label, '') = '' THEN
    DELETE FROM xam_navigation_lang WHERE nav_id = p_nav_id AND lang = p_lang;
  ELSE
    INSERT INTO xam_navigation_lang (nav_id, lang, label) VALUES (p_nav_id, p_lang, p_label)
    ON CONFLICT (nav_id, lang) DO UPDATE SET label = excluded.label;
  END IF;
  RETURN 0;
END
$$;

-- Stores the user's preferred language.
CREATE FUNCTION gen_authorization.userchangelang(p_user_id numeric, p_lang text) RETURNS numeric
LANGUAGE sql AS $$
  UPDATE gen_ug SET lang = p_lang WHERE ug_id = p_user_id;
  SELECT 0::numeric
$$;

-- Tag name -> tag_id (as text) for the comma-separated tag names in p_tags.
CREATE FUNCTION xam_grid.gettagids(p_tags text) RETURNS hstore LANGUAGE sql STABLE AS $$
  SELECT coalesce(hstore(array_agg(t.tag::text), array_agg(t.tag_id::text)), ''::hstore)
  FROM xam_tag t
  WHERE t.tag = ANY (string_to_array(p_tags, ','))
$$;

-- The instance and its ancestors (full_path); no row for NULL.
CREATE FUNCTION xam_instances.get_instance_path_as_table(p_instance_id numeric)
RETURNS TABLE (instance_id numeric, context_id numeric)
LANGUAGE sql STABLE AS $$
  SELECT i.instance_id, i.context_id
  FROM xam_instance s
  JOIN xam_instance i ON i.instance_id = s.instance_id OR i.instance_id = ANY (s.full_path)
  WHERE s.instance_id = p_instance_id
$$;
