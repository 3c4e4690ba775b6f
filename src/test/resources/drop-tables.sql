DROP TABLE IF EXISTS sys_user, sys_role, sys_permission, sys_user_role, sys_role_permission, sys_department,
    sys_dict_type, sys_dict_data, sys_login_log, sys_operation_log, sys_alarm_config, asset_info,
    knowledge_article, vulnerability, vuln_retest_record;
