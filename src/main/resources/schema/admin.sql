-- Tables of the admin part of the program; every statement only creates what is missing.
CREATE TABLE IF NOT EXISTS users (email text PRIMARY KEY);
CREATE TABLE IF NOT EXISTS user_groups (id serial PRIMARY KEY, organization_id int NOT NULL, slug text NOT NULL, UNIQUE (organization_id, slug));
CREATE TABLE IF NOT EXISTS group_members (group_id int REFERENCES user_groups ON DELETE CASCADE, email text, PRIMARY KEY (group_id, email));
CREATE TABLE IF NOT EXISTS api_tokens (
  id uuid PRIMARY KEY, organization_id int NOT NULL, hashed_key text NOT NULL UNIQUE,
  application_instance text, -- NULL for an admin token
  name text, description text, created_by text, last_used_at timestamptz, created_at timestamptz);
CREATE TABLE IF NOT EXISTS manual_migrations (name text PRIMARY KEY, status text NOT NULL);
CREATE TABLE IF NOT EXISTS applications (
  organization_id int, name text, title text NOT NULL, description text, owner_group_id int NOT NULL,
  topic_policy_ref text NOT NULL, PRIMARY KEY (organization_id, name));
CREATE TABLE IF NOT EXISTS application_instances (
  organization_id int, name text, application text NOT NULL, cluster_id uuid NOT NULL, topic_policy_refs text[] NOT NULL,
  resources jsonb NOT NULL, service_account text, PRIMARY KEY (organization_id, name));
CREATE TABLE IF NOT EXISTS application_instance_permissions (
  organization_id int, name text, cluster_id uuid NOT NULL, application text NOT NULL, app_instance text NOT NULL,
  resource_type text NOT NULL, resource_name text NOT NULL, pattern_type text NOT NULL, connect_cluster text,
  permission text NOT NULL, granted_to text NOT NULL, PRIMARY KEY (organization_id, name));
CREATE TABLE IF NOT EXISTS application_policies (
  organization_id int, kind text, name text, constraints jsonb NOT NULL, PRIMARY KEY (organization_id, kind, name));
-- Application groups are not scoped by organization.
CREATE TABLE IF NOT EXISTS application_groups (
  name text PRIMARY KEY, app_name text NOT NULL, display_name text NOT NULL, description text NOT NULL,
  permissions jsonb NOT NULL, external_groups text[] NOT NULL, members text[] NOT NULL,
  members_from_external_groups text[] NOT NULL);
