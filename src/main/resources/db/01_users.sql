-- Users and groups. type 0 = login account, any other type = group; a group's ug_name is its code (the role).
CREATE TABLE gen_ug (
  ug_id          numeric PRIMARY KEY,
  ug_name        varchar NOT NULL,
  passwd         varchar,
  type           numeric NOT NULL DEFAULT 0,
  reset_password numeric NOT NULL DEFAULT 0,
  is_active      numeric NOT NULL DEFAULT 1,
  lang           varchar
);

-- Membership of login accounts in groups.
CREATE TABLE gen_ug_member (
  user_id  numeric NOT NULL REFERENCES gen_ug,
  group_id numeric NOT NULL REFERENCES gen_ug,
  PRIMARY KEY (user_id, group_id)
);

INSERT INTO gen_ug (ug_id, ug_name, type) VALUES
  (1, 'admin', 1), (2, 'sysadm', 1), (3, 'user', 1), (4, 'docent', 1), (5, 'beheerder', 1);
INSERT INTO gen_ug (ug_id, ug_name, passwd, type) VALUES
  (11, 'admin', 'admin123', 0), (12, 'sysadm', 'sysadm123', 0), (13, 'user', 'user123', 0),
  (14, 'docent', 'docent123', 0), (15, 'beheerder', 'beheerder123', 0);
INSERT INTO gen_ug_member (user_id, group_id) VALUES (11, 1), (12, 2), (13, 3), (14, 4), (15, 5);

-- The groups of a user, as ug_ids.
CREATE FUNCTION gen_authorization.groupsbyuser(p_user_id numeric, p_user_id2 numeric)
RETURNS TABLE (ug_id numeric) LANGUAGE sql STABLE AS $$
  SELECT m.group_id FROM gen_ug_member m WHERE m.user_id = p_user_id ORDER BY m.group_id
$$;
