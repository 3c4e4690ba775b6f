-- 每次启动执行，只建不存在的表

CREATE TABLE IF NOT EXISTS sys_user (
    id                   BIGINT       NOT NULL PRIMARY KEY,
    username             VARCHAR(64)  NOT NULL UNIQUE,
    password             VARCHAR(100) NOT NULL,
    real_name            VARCHAR(64),
    phone                VARCHAR(32),
    email                VARCHAR(128),
    department_id        BIGINT,
    department_name      VARCHAR(128),
    user_role            VARCHAR(64)  NOT NULL,
    status               TINYINT      NOT NULL DEFAULT 1,
    vuln_submitted_count INT          NOT NULL DEFAULT 0,
    vuln_fixed_count     INT          NOT NULL DEFAULT 0,
    create_time          DATETIME,
    update_time          DATETIME,
    create_by            BIGINT
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '用户';

CREATE TABLE IF NOT EXISTS sys_role (
    id          BIGINT      NOT NULL PRIMARY KEY,
    role_code   VARCHAR(64) NOT NULL UNIQUE,
    role_name   VARCHAR(64) NOT NULL,
    role_type   VARCHAR(32) NOT NULL DEFAULT 'custom',
    status      TINYINT     NOT NULL DEFAULT 1,
    sort_order  INT         NOT NULL DEFAULT 0,
    description VARCHAR(255),
    create_time DATETIME,
    update_time DATETIME,
    create_by   BIGINT
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '角色';

CREATE TABLE IF NOT EXISTS sys_permission (
    id              BIGINT       NOT NULL PRIMARY KEY,
    permission_code VARCHAR(128) NOT NULL UNIQUE,
    permission_name VARCHAR(64)  NOT NULL,
    permission_type VARCHAR(32)  NOT NULL DEFAULT 'api',
    parent_id       BIGINT       NOT NULL DEFAULT 0,
    sort_order      INT          NOT NULL DEFAULT 0,
    status          TINYINT      NOT NULL DEFAULT 1,
    description     VARCHAR(255),
    create_time     DATETIME,
    update_time     DATETIME,
    create_by       BIGINT
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '权限';

CREATE TABLE IF NOT EXISTS sys_user_role (
    id      BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    role_id BIGINT NOT NULL,
    KEY idx_user_role_user (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '用户角色关联';

CREATE TABLE IF NOT EXISTS sys_role_permission (
    role_id       BIGINT NOT NULL,
    permission_id BIGINT NOT NULL,
    PRIMARY KEY (role_id, permission_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '角色权限关联';

CREATE TABLE IF NOT EXISTS sys_department (
    id              BIGINT       NOT NULL PRIMARY KEY,
    department_name VARCHAR(128) NOT NULL,
    parent_id       BIGINT       NOT NULL DEFAULT 0,
    leader_id       BIGINT,
    sort_order      INT          NOT NULL DEFAULT 0,
    status          TINYINT      NOT NULL DEFAULT 1,
    create_time     DATETIME,
    update_time     DATETIME,
    create_by       BIGINT
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '部门';

CREATE TABLE IF NOT EXISTS sys_dict_type (
    id          BIGINT      NOT NULL PRIMARY KEY,
    dict_code   VARCHAR(64) NOT NULL UNIQUE,
    dict_name   VARCHAR(64) NOT NULL,
    status      TINYINT     NOT NULL DEFAULT 1,
    system_flag TINYINT     NOT NULL DEFAULT 0,
    sort_order  INT         NOT NULL DEFAULT 0,
    description VARCHAR(255),
    create_time DATETIME,
    update_time DATETIME,
    create_by   BIGINT
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '字典类型';

CREATE TABLE IF NOT EXISTS sys_dict_data (
    id             BIGINT       NOT NULL PRIMARY KEY,
    dict_type_code VARCHAR(64)  NOT NULL,
    dict_label     VARCHAR(64)  NOT NULL,
    dict_value     VARCHAR(64)  NOT NULL,
    sort_order     INT          NOT NULL DEFAULT 0,
    status         TINYINT      NOT NULL DEFAULT 1,
    create_time    DATETIME,
    update_time    DATETIME,
    create_by      BIGINT,
    KEY idx_dict_data_type (dict_type_code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '字典数据';

CREATE TABLE IF NOT EXISTS sys_login_log (
    id           BIGINT      NOT NULL PRIMARY KEY,
    user_id      BIGINT,
    username     VARCHAR(64),
    login_result VARCHAR(16) NOT NULL,
    fail_reason  VARCHAR(255),
    ip           VARCHAR(64),
    user_agent   VARCHAR(512),
    create_time  DATETIME,
    update_time  DATETIME,
    create_by    BIGINT
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '登录日志';

CREATE TABLE IF NOT EXISTS sys_operation_log (
    id             BIGINT       NOT NULL PRIMARY KEY,
    user_id        BIGINT,
    username       VARCHAR(64),
    ip             VARCHAR(64),
    user_agent     VARCHAR(512),
    http_method    VARCHAR(16),
    request_path   VARCHAR(512),
    request_params TEXT,
    success        TINYINT,
    error_message  VARCHAR(512),
    cost_ms        BIGINT,
    create_time    DATETIME,
    update_time    DATETIME,
    create_by      BIGINT
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '操作日志';

CREATE TABLE IF NOT EXISTS sys_alarm_config (
    id                   BIGINT       NOT NULL PRIMARY KEY,
    name                 VARCHAR(128) NOT NULL,
    webhook_url          VARCHAR(512) NOT NULL,
    secret               VARCHAR(255),
    enabled              TINYINT      NOT NULL DEFAULT 1,
    event_codes          VARCHAR(512),
    daily_enabled        TINYINT      NOT NULL DEFAULT 0,
    daily_time           TIME,
    last_daily_sent_date DATE,
    create_time          DATETIME,
    update_time          DATETIME,
    create_by            BIGINT
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '钉钉告警配置';

CREATE TABLE IF NOT EXISTS asset_info (
    id              BIGINT       NOT NULL PRIMARY KEY,
    asset_code      VARCHAR(64)  NOT NULL,
    asset_name      VARCHAR(128) NOT NULL,
    asset_type      VARCHAR(32)  NOT NULL,
    asset_url       VARCHAR(512),
    ip_address      VARCHAR(64),
    domain          VARCHAR(255),
    business_level  VARCHAR(32),
    status          TINYINT      NOT NULL DEFAULT 1,
    owner_id        BIGINT,
    owner_name      VARCHAR(64),
    department_id   BIGINT,
    department_name VARCHAR(128),
    tech_stack      VARCHAR(255),
    description     VARCHAR(1024),
    create_time     DATETIME,
    update_time     DATETIME,
    create_by       BIGINT
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '资产';

CREATE TABLE IF NOT EXISTS knowledge_article (
    id              BIGINT       NOT NULL PRIMARY KEY,
    article_code    VARCHAR(64)  NOT NULL,
    title           VARCHAR(255) NOT NULL,
    summary         VARCHAR(1024),
    content         MEDIUMTEXT,
    category        VARCHAR(64),
    vuln_type       VARCHAR(64),
    asset_type      VARCHAR(64),
    tech_stack      VARCHAR(255),
    status          VARCHAR(16)  NOT NULL DEFAULT 'draft',
    author_id       BIGINT,
    author_name     VARCHAR(64),
    publish_time    DATETIME,
    view_count      INT          NOT NULL DEFAULT 0,
    reference_count INT          NOT NULL DEFAULT 0,
    useful_count    INT          NOT NULL DEFAULT 0,
    create_time     DATETIME,
    update_time     DATETIME,
    create_by       BIGINT
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '知识库文章';

CREATE TABLE IF NOT EXISTS vulnerability (
    id              BIGINT       NOT NULL PRIMARY KEY,
    vuln_code       VARCHAR(64)  NOT NULL,
    title           VARCHAR(255) NOT NULL,
    vuln_type       VARCHAR(64),
    risk_level      VARCHAR(16),
    vuln_source     VARCHAR(64),
    status          VARCHAR(16)  NOT NULL DEFAULT 'pending',
    asset_name      VARCHAR(128),
    submitter_id    BIGINT,
    assignee_id     BIGINT,
    assignee_name   VARCHAR(64),
    submit_time     DATETIME,
    assign_time     DATETIME,
    fix_submit_time DATETIME,
    retest_time     DATETIME,
    retest_round    INT          NOT NULL DEFAULT 0,
    create_time     DATETIME,
    update_time     DATETIME,
    create_by       BIGINT,
    KEY idx_vuln_submitter (submitter_id),
    KEY idx_vuln_assignee (assignee_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '漏洞';

CREATE TABLE IF NOT EXISTS vuln_retest_record (
    id              BIGINT      NOT NULL PRIMARY KEY,
    vuln_id         BIGINT      NOT NULL,
    vuln_code       VARCHAR(64),
    retest_round    INT,
    retest_result   VARCHAR(16) NOT NULL,
    retest_time     DATETIME,
    tester_id       BIGINT,
    tester_name     VARCHAR(64),
    retest_opinion  VARCHAR(1024),
    fail_reason     VARCHAR(1024),
    attachment_urls VARCHAR(2048),
    create_time     DATETIME,
    update_time     DATETIME,
    create_by       BIGINT,
    KEY idx_retest_vuln (vuln_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT '漏洞复测记录';
