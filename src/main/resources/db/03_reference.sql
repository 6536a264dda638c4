-- Reference rows the dialogs look up by name or code.

INSERT INTO gen_language (lang) VALUES ('nl'), ('en');

-- Names are matched exactly. single_sel_q must be 13 (x.instance_addedit tests the literal '13').
INSERT INTO xam_questiontype (questiontype_id, questiontype_name, questiontype_description, questiontype_hasanswers) VALUES
  (1,  'open',         'Open vraag',                 0),
  (2,  'number',       'Getal',                      0),
  (3,  'date',         'Datum',                      0),
  (4,  'text',         'Tekst (opgeslagen document)', 0),
  (5,  'single_sel',   'Enkelvoudige keuze',         1),
  (6,  'multi_sel',    'Meervoudige keuze',          1),
  (7,  'set',          'Set van vragen',             0),
  (8,  'comment',      'Commentaar',                 0),
  (9,  'DynamicLabel', 'Dynamisch label',            0),
  (10, 'document',     'Document',                   0),
  (11, 'autonumber',   'Automatisch nummer',         0),
  (12, 'file_q',       'Bestand',                    0),
  (13, 'single_sel_q', 'Keuze uit named set',        0);

INSERT INTO xam_contexttype (contexttype_id, contexttype_name, type_description, is_data, dialog) VALUES
  (1, 'DATA',     'Gegevens',         1, 'xam.instance_addedit'),
  (2, 'LIST',     'Lijst',            0, 'xam.instance_list'),
  (3, 'LISTVIEW', 'Lijstweergave',    0, 'xam.instance_listview'),
  (4, 'VIEW',     'Weergave',         0, 'xam.instance_addedit'),
  (5, 'SYSTEM',   'Systeem',          0, NULL);

-- Display types per question type. displaytype_code 'separator' is unique; 801 = set limited to sub-contexts.
-- A NULL format lets the form add 'date' / 'required' itself (x.instance_addedit, x.instance_data).
INSERT INTO xam_displaytype (displaytype_id, questiontype_id, displaytype_name, displaytype_code, displaytype_format,
                             displaytype_maxlength, displaytype_multiselect, displaytype_rows, displaytype_cols, displaytype_linebreak) VALUES
  (11,  1,  'Tekstveld',                        'text',            NULL,     256,  0, NULL, 40,   0),
  (12,  1,  'Tekstvak',                         'textarea',        NULL,     256,  0, 4,    60,   1),
  (21,  2,  'Getal',                            'number',          'number', 20,   0, NULL, 10,   0),
  (22,  2,  'Bedrag',                           'currency',        'number', 20,   0, NULL, 10,   0),
  (31,  3,  'Datumkiezer',                      'date_picker',     NULL,     10,   0, NULL, 10,   0),
  (41,  4,  'Tekstverwerker',                   'richtext',        NULL,     NULL, 0, 10,   80,   1),
  (51,  5,  'Keuzerondjes onder elkaar',        'radio',           NULL,     NULL, 0, NULL, NULL, 1),
  (52,  5,  'Keuzerondjes naast elkaar',        'radio_inline',    NULL,     NULL, 0, NULL, NULL, 0),
  (53,  5,  'Keuzelijst',                       'dropdown',        NULL,     NULL, 0, NULL, NULL, 0),
  (61,  6,  'Vinkjes onder elkaar',             'checkbox',        NULL,     NULL, 1, NULL, NULL, 1),
  (62,  6,  'Vinkjes naast elkaar',             'checkbox_inline', NULL,     NULL, 1, NULL, NULL, 0),
  (71,  7,  'Set',                              'set',             NULL,     NULL, 0, NULL, NULL, 1),
  (801, 7,  'Set (alleen sub-contexten)',       'set',             NULL,     NULL, 0, NULL, NULL, 1),
  (81,  8,  'Commentaar',                       'comment',         NULL,     NULL, 0, NULL, NULL, 1),
  (82,  8,  'Scheiding',                        'separator',       NULL,     NULL, 0, NULL, NULL, 1),
  (91,  9,  'Dynamisch label',                  'label',           NULL,     NULL, 0, NULL, NULL, 1),
  (101, 10, 'Document',                         'document',        NULL,     NULL, 0, NULL, NULL, 0),
  (111, 11, 'Automatisch nummer',               'autonumber',      'AN-{SUBJECT_ID}-{USER_ID}-', 30, 0, NULL, 20, 0),
  (121, 12, 'Bestand',                          'file',            NULL,     NULL, 0, NULL, NULL, 0),
  (131, 13, 'Keuze uit lijst (popup)',          'popup',           NULL,     NULL, 0, NULL, NULL, 0);

-- Roles are the seed groups of 01_users.sql (role_id = ug_id).
INSERT INTO xam_roles (role_id, role_name)
SELECT ug_id, ug_name FROM gen_ug WHERE ug_id BETWEEN 1 AND 5 ORDER BY ug_id;

INSERT INTO xam_role_position (role_id, position) VALUES (1, 1), (2, 2), (3, 3), (4, 4), (5, 5);

-- A subject for each seed login account (subject_description = the login name).
INSERT INTO xam_subject_user (subject_id, subject_description)
SELECT ug_id, ug_name FROM gen_ug WHERE type = 0 ORDER BY ug_id;
