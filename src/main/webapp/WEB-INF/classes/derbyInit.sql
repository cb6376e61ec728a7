-- Schema of the internal Derby database, run once by App when it creates a new database (in one
-- transaction; App creates job_id_seq itself afterwards, so it is not created here).
-- Booleans are SMALLINT 0/1 and dates BIGINT epoch milliseconds (db.BooleanTypeHandler and
-- db.LongDateTypeHandler); enums are stored by name.

-- Groups (com.sl.surveyor.group): GroupMapper, GroupPropertyMapper (MyBatis), MetaGroupStore (JDBC).
-- Booleans are SMALLINT 0/1 (db.BooleanTypeHandler); object types are VARCHAR paths (db.ObjectTypeTypeHandler).
CREATE TABLE groups (
  id INT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1) PRIMARY KEY,
  name VARCHAR(255) NOT NULL UNIQUE,
  alias VARCHAR(255),
  parent_id INT REFERENCES groups(id) ON DELETE CASCADE,
  member_type VARCHAR(1024),
  exclusion SMALLINT DEFAULT 0 NOT NULL,
  dynamic SMALLINT DEFAULT 0 NOT NULL,
  condition_expr CLOB
);
CREATE TABLE group_members (
  group_id INT NOT NULL REFERENCES groups(id) ON DELETE CASCADE,
  member_name VARCHAR(1024) NOT NULL,
  member_type VARCHAR(1024)
);
CREATE INDEX group_members_group_idx ON group_members(group_id);
CREATE TABLE group_property_def (
  id INT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1) PRIMARY KEY,
  name VARCHAR(255) NOT NULL UNIQUE,
  prop_type VARCHAR(64),
  default_value VARCHAR(4096)
);
CREATE TABLE group_properties (
  group_id INT NOT NULL REFERENCES groups(id) ON DELETE CASCADE,
  def_id INT NOT NULL REFERENCES group_property_def(id) ON DELETE CASCADE,
  prop_value VARCHAR(4096),
  PRIMARY KEY (group_id, def_id)
);
CREATE TABLE meta_groups (
  id INT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1) PRIMARY KEY,
  name VARCHAR(255) NOT NULL UNIQUE,
  member_type VARCHAR(1024),
  property_name VARCHAR(255) NOT NULL,
  condition_expr CLOB,
  scheduled SMALLINT DEFAULT 0 NOT NULL,
  parent_group_id INT REFERENCES groups(id) ON DELETE SET NULL
);

-- Views
CREATE TABLE view_category (
  id INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  enabled SMALLINT DEFAULT 1 NOT NULL,
  parent_id INT
);

CREATE TABLE s_view (
  id INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  category_id INT NOT NULL REFERENCES view_category(id) ON DELETE CASCADE,
  name VARCHAR(255) NOT NULL,
  description CLOB,
  enabled SMALLINT DEFAULT 1 NOT NULL,
  last_modified BIGINT,
  required_props VARCHAR(16000) DEFAULT '',
  body CLOB
);

-- Publisher schedules; view_id -1 marks a schedule that may never run, so it has no foreign key
CREATE TABLE schedule_category (
  id INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  name VARCHAR(255) NOT NULL
);

CREATE TABLE schedule (
  id INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  category_id INT REFERENCES schedule_category(id),
  title_template VARCHAR(1024) DEFAULT '' NOT NULL,
  description VARCHAR(4096),
  run_frequency VARCHAR(16),
  run_day VARCHAR(64),
  run_time VARCHAR(16),
  max_age INT DEFAULT 2 NOT NULL,
  max_age_units VARCHAR(8) DEFAULT 'weeks',
  enabled SMALLINT DEFAULT 1 NOT NULL,
  view_id INT,
  delete_on_disk SMALLINT DEFAULT 1 NOT NULL,
  email_destination VARCHAR(1024) DEFAULT '',
  email_summary SMALLINT DEFAULT 0 NOT NULL
);

CREATE TABLE schedule_target (
  id INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  schedule_id INT NOT NULL REFERENCES schedule(id) ON DELETE CASCADE,
  destination VARCHAR(1024),
  file_destination VARCHAR(1024),
  email_destination VARCHAR(1024),
  format VARCHAR(8) DEFAULT 'html',
  report_option VARCHAR(20) DEFAULT 'file',
  file_name VARCHAR(255) DEFAULT '',
  inputs VARCHAR(1024) DEFAULT '',
  enabled SMALLINT DEFAULT 1 NOT NULL,
  title_name VARCHAR(255)
);

-- Report events: the instances of one run share event_group_id
CREATE TABLE event_instance (
  id INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  schedule_id INT REFERENCES schedule(id) ON DELETE CASCADE,
  event_group_id INT NOT NULL,
  title VARCHAR(1024),
  location VARCHAR(4096) DEFAULT '' NOT NULL,
  status VARCHAR(14) NOT NULL,
  execution_start BIGINT,
  execution_end BIGINT,
  creation_date BIGINT,
  inputs VARCHAR(1024),
  email_destination VARCHAR(1024) DEFAULT '',
  format VARCHAR(8),
  report_option VARCHAR(20),
  file_name VARCHAR(255) DEFAULT '',
  origin_view_id INT,
  origin_view_category VARCHAR(255),
  origin_view_name VARCHAR(255),
  origin_view_hash VARCHAR(64),
  origin_schedule_name VARCHAR(255),
  origin_edition VARCHAR(32),
  origin_license_evidence VARCHAR(1024)
);
CREATE INDEX event_instance_group_idx ON event_instance(event_group_id);
CREATE INDEX event_instance_status_idx ON event_instance(status);

CREATE TABLE instance_message (
  id INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  event_instance_id INT NOT NULL REFERENCES event_instance(id) ON DELETE CASCADE,
  msg_type VARCHAR(8) NOT NULL,
  msg_time BIGINT,
  message VARCHAR(1024)
);

CREATE SEQUENCE event_group_id_seq AS INT START WITH 1;

-- Owners of published output locations (also ensured by InternalDatabaseSchemaUpgrade)
CREATE SEQUENCE published_output_owner_seq;

CREATE TABLE published_output_owner (
  location_key VARCHAR(1024) PRIMARY KEY,
  canonical_location_key VARCHAR(1024) NOT NULL,
  owner_event_instance_id INT NOT NULL,
  owner_status VARCHAR(14) NOT NULL,
  origin_edition VARCHAR(32),
  origin_license_evidence VARCHAR(1024),
  claim_generation BIGINT NOT NULL
);
CREATE INDEX published_output_owner_event_generation_idx ON published_output_owner(owner_event_instance_id, claim_generation);

-- E-mails that could not be sent; the message itself is kept in a file
CREATE TABLE email (
  id INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  filename VARCHAR(64),
  subject VARCHAR(512),
  recipients VARCHAR(1024),
  status VARCHAR(16),
  category_name VARCHAR(255),
  view_name VARCHAR(255),
  error_message VARCHAR(255),
  first_failed_at BIGINT,
  origin_event_instance_id INT,
  origin_event_group_id INT,
  origin_provenance CLOB,
  origin_edition VARCHAR(32)
);

-- View executions (jobs); ids come from job_id_seq
CREATE TABLE job (
  id BIGINT NOT NULL PRIMARY KEY,
  view_id INT,
  view_name VARCHAR(255),
  category_name VARCHAR(255),
  user_name VARCHAR(255),
  interval_name VARCHAR(255),
  start_time BIGINT,
  end_time BIGINT,
  cpu_time BIGINT,
  query_time BIGINT,
  fetch_time BIGINT,
  status VARCHAR(16)
);
CREATE INDEX job_view_idx ON job(view_id);
