-- The admin store of AdminDaoDb: each tenant's Sign connection.
CREATE TABLE IF NOT EXISTS adobe_admin (
    tenant_id     VARCHAR(255) PRIMARY KEY,
    client_id     VARCHAR(255),
    client_secret VARCHAR(255),
    redirect_uri  VARCHAR(2048),
    refresh_token VARCHAR(2048),
    api_point     VARCHAR(2048),
    web_point     VARCHAR(2048),
    state         VARCHAR(255)
);
