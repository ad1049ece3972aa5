-- The example's data: users admin (password admin) and user (password user), a few groups, one directory.
INSERT INTO cwd_directory (ID, directory_name) VALUES (1, 'Internal Directory');
INSERT INTO cwd_directory_operation (ID, directory_id, operation_type) VALUES (1, 1, 'UPDATE_GROUP');
INSERT INTO cwd_user (ID, user_name, credential, active) VALUES
    (1, 'admin', '$2a$10$EdvohE/LFZGGdPeLGKlQvuIUawZL0oQ9OsBUaf/KsUh8k61trrYBq', TRUE),
    (2, 'user', '$2a$10$FWhzVX7cIqgpqzPiTswBteS9kCJ.TXsqqz9QtoQFBZS.MD4W/c3pe', TRUE);
INSERT INTO cwd_group (group_name, directory_id) VALUES
    ('jira-administrators', 1), ('jira-software-users', 1), ('developers', 1), ('testers', 1);
INSERT INTO cwd_membership (parent_name, child_name) VALUES
    ('jira-administrators', 'admin'), ('jira-software-users', 'admin'), ('jira-software-users', 'user'), ('developers', 'user');
INSERT INTO globalpermissionentry (ID, PERMISSION, GROUP_ID) VALUES
    (1, 'ADMINISTER', 'jira-administrators'), (2, 'SYSTEM_ADMIN', 'jira-administrators');
