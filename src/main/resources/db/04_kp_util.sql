-- kp_util: helpers shared by all dialogs.

-- The number in a numeric string (optional sign and decimal point); NULL for anything else. Never raises.
CREATE FUNCTION kp_util.sanatizenumber(p_value text) RETURNS numeric LANGUAGE sql IMMUTABLE AS $$
  SELECT CASE WHEN btrim(p_value) ~ '^[+-]?([0-9]+(\.[0-9]*)?|\.[0-9]+)$' THEN btrim(p_value)::numeric END
$$;

-- 1 for NULL or '', else 0.
CREATE FUNCTION kp_util.is_empty(p_value text) RETURNS integer LANGUAGE sql IMMUTABLE AS $$
  SELECT CASE WHEN p_value IS NULL OR p_value = '' THEN 1 ELSE 0 END
$$;

-- Element p_index (1-based) of p_list split on p_sep (may be several characters); NULL when there is none.
CREATE FUNCTION kp_util.list_element(p_list text, p_index integer, p_sep text) RETURNS text LANGUAGE sql IMMUTABLE AS $$
  SELECT CASE WHEN p_list IS NOT NULL AND p_index >= 1
              AND p_index <= coalesce(array_length(string_to_array(p_list, p_sep), 1), 0)
         THEN split_part(p_list, p_sep, p_index) END
$$;

-- One row of pager values for 1-based pages; p_items_per_page NULL or <= 0 means one page with everything.
-- pagerstart..pagerend is a window of at most 5 page numbers around the current page.
CREATE FUNCTION kp_util.calculate_pages(p_page_index numeric, p_items_per_page numeric, p_total numeric)
RETURNS TABLE (current_first numeric, current_last numeric, total_pages numeric, next_page numeric,
               prev_page numeric, pagerstart numeric, pagerend numeric)
LANGUAGE plpgsql IMMUTABLE AS $$
DECLARE
  v_total numeric := greatest(coalesce(trunc(p_total), 0), 0);
  v_size  numeric := CASE WHEN p_items_per_page > 0 THEN trunc(p_items_per_page) END;
  v_page  numeric;
BEGIN
  IF v_size IS NULL OR v_size = 0 THEN
    v_size := greatest(v_total, 1);
  END IF;
  total_pages := greatest(ceil(v_total / v_size), 1);
  v_page := least(greatest(coalesce(trunc(p_page_index), 1), 1), total_pages);
  current_first := least((v_page - 1) * v_size + 1, v_total);
  current_last := least(v_page * v_size, v_total);
  next_page := least(v_page + 1, total_pages);
  prev_page := greatest(v_page - 1, 1);
  pagerstart := greatest(least(v_page - 2, total_pages - 4), 1);
  pagerend := least(pagerstart + 4, total_pages);
  RETURN NEXT;
END
$$;

-- One row per integer from p_from to p_to; no row when either is NULL.
CREATE FUNCTION kp_util.list_number(p_from numeric, p_to numeric) RETURNS TABLE (list_number numeric)
LANGUAGE sql IMMUTABLE AS $$
  SELECT generate_series(p_from, p_to, 1)
$$;

-- The date in a 'DD-MM-YYYY' string; NULL when it does not parse. Never raises.
CREATE FUNCTION kp_util.sanatizedate(p_value text) RETURNS date LANGUAGE plpgsql IMMUTABLE AS $$
DECLARE
  v_parts text[] := regexp_match(btrim(p_value), '^([0-9]{1,2})-([0-9]{1,2})-([0-9]{4})$');
BEGIN
  IF v_parts IS NULL THEN
    RETURN NULL;
  END IF;
  RETURN make_date(v_parts[3]::integer, v_parts[2]::integer, v_parts[1]::integer);
EXCEPTION WHEN others THEN
  RETURN NULL;
END
$$;

-- The text without accents, through the unaccent extension.
CREATE FUNCTION kp_util.unaccent(p_value text) RETURNS text LANGUAGE sql STABLE AS $$
  SELECT public.unaccent('public.unaccent'::regdictionary, p_value)
$$;
