-- The main database: which tenants exist, the schema version each must reach, and where each
-- tenant's own database lives in each data center.
CREATE DATABASE IF NOT EXISTS SCIM;
USE SCIM;

CREATE TABLE IF NOT EXISTS tenants (
  id BIGINT NOT NULL PRIMARY KEY,
  targetSchemaVersion VARCHAR(50) NULL,
  schemaVersion VARCHAR(50) NULL
);

CREATE TABLE IF NOT EXISTS tenants_db_connections (
  tenant_id BIGINT NOT NULL,
  server_cluster_id BIGINT NOT NULL,
  data_center_id BIGINT NOT NULL,
  connection_url VARCHAR(1000) NOT NULL,
  PRIMARY KEY (tenant_id, data_center_id),
  FOREIGN KEY (tenant_id) REFERENCES tenants (id)
);
