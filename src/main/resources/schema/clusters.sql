-- Tables of the clusters part of the program; every statement only creates what is missing.
-- A Kafka cluster with its Kafka Connects and ksqlDBs as one JSON document, secrets encrypted.
CREATE TABLE IF NOT EXISTS kafka_clusters (
  id uuid PRIMARY KEY,
  organization_id int NOT NULL,
  slug text NOT NULL,
  data jsonb NOT NULL,
  UNIQUE (organization_id, slug)
);
-- The CA certificates in PEM form that an organization trusts.
CREATE TABLE IF NOT EXISTS certificates (
  id serial PRIMARY KEY,
  organization_id int NOT NULL,
  pem text NOT NULL
);
