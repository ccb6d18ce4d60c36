-- Tables of the rbac part of the program; every statement only creates what is missing.
-- The bindings the RBAC store is told, per realm; a resource is kept as its ResourceCodec key.
CREATE TABLE IF NOT EXISTS rbac_application_owners (
  realm text, application text, owner_email text, owner_group text, PRIMARY KEY (realm, application));
CREATE TABLE IF NOT EXISTS rbac_instances (realm text, application text, instance text, PRIMARY KEY (realm, application, instance));
CREATE TABLE IF NOT EXISTS rbac_ownerships (
  realm text, application text, instance text, resource text, limited boolean NOT NULL,
  PRIMARY KEY (realm, application, instance, resource));
CREATE TABLE IF NOT EXISTS rbac_instance_roles (
  realm text, application text, instance text, resource text, role text, PRIMARY KEY (realm, application, instance, resource, role));
CREATE TABLE IF NOT EXISTS rbac_tokens (realm text, token_id text, application text NOT NULL, instance text NOT NULL, PRIMARY KEY (realm, token_id));
CREATE TABLE IF NOT EXISTS rbac_application_group_permissions (realm text, name text, resource text, role text, PRIMARY KEY (realm, name, resource, role));
CREATE TABLE IF NOT EXISTS rbac_application_group_members (realm text, name text, email text, PRIMARY KEY (realm, name, email));
