-- Tables of the audit part of the program; every statement only creates what is missing.

-- The calls audited by AuditLogEventRepository. caller_kind: User, AdminToken or ApplicationInstanceToken; caller: its
-- audit email; outcome: Success or Failure (then described by failure).
CREATE TABLE IF NOT EXISTS audit_log_events (
  id bigserial PRIMARY KEY, organization_id int NOT NULL, caller_kind text NOT NULL, caller text NOT NULL, caller_token_id uuid,
  action text NOT NULL, upsert_result text, resource_kind text, name text NOT NULL, cluster text, connect_cluster text,
  before_state text, after_state text, is_update boolean NOT NULL, outcome text NOT NULL, failure text,
  created_at timestamptz NOT NULL DEFAULT now()
);

-- AuditLogService's self-serve events (CreateEvent).
CREATE TABLE IF NOT EXISTS selfserve_audit_events (
  id bigserial PRIMARY KEY, event_type text NOT NULL, event_message text NOT NULL, service text NOT NULL,
  organization_id int NOT NULL, user_email text NOT NULL, resource_type text NOT NULL, resource_name text NOT NULL,
  console_identifiers text[] NOT NULL, payload text, created_at timestamptz NOT NULL DEFAULT now()
);

-- AuditLogService's events on Kafka resources (AuditLogEvent); details: a JSON object of strings.
CREATE TABLE IF NOT EXISTS kafka_audit_events (
  id bigserial PRIMARY KEY, organization_id int NOT NULL, caller_kind text NOT NULL, caller text NOT NULL,
  caller_token_id uuid, cluster_id uuid NOT NULL, resource_type text NOT NULL, resource_name text NOT NULL,
  action text NOT NULL, details jsonb NOT NULL, created_at timestamptz NOT NULL DEFAULT now()
);
