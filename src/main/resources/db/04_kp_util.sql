-- kp_util: helpers shared by all dialogs.

-- The number in a numeric string (optional sign and decimal point); NULL for anything else. Never raises.
CREATE FUNCTION kp_util.sanatizenumber(p_value text) RETURNS numeric LANGUAGE sql IMMUTABLE AS $$
  SELECT CASE WHEN btrim(p_value) ~ '^[+-]?([0-9]+(\.[0-9]*)?|\.[0-9]+)$' THEN btrim(p_value)::numeric END
$$;
