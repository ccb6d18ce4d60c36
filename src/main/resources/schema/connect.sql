-- Tables of the connect part of the program; every statement only creates what is missing.

-- The active auto-restart jobs: one per connector of a Kafka Connect cluster, restarting its failed parts every
-- interval_seconds. A stopped job is deleted.
CREATE TABLE IF NOT EXISTS connect_auto_restart_jobs (
  connect_id       uuid    NOT NULL,
  connector_name   text    NOT NULL,
  cluster_id       uuid    NOT NULL,
  organization_id  integer NOT NULL,
  interval_seconds bigint  NOT NULL,
  PRIMARY KEY (connect_id, connector_name)
);
