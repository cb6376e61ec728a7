-- Tables of the capacity-management service database (ServiceHandler): the status of the
-- backup/restore actions of the primary and secondary instances, and the latest backup package.
CREATE TABLE IF NOT EXISTS "ServiceStatus" (
	"Id" SERIAL PRIMARY KEY,
	"Time" BIGINT NOT NULL,
	"ServiceName" VARCHAR(255) NOT NULL,
	"Node" VARCHAR(32) NOT NULL,
	"SourceTime" BIGINT,
	"SourceName" VARCHAR(255),
	"SourceType" VARCHAR(64),
	"Complete" BOOLEAN NOT NULL,
	"Updated" BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS "ServiceBackup" (
	"Time" BIGINT NOT NULL,
	"Type" VARCHAR(64) NOT NULL,
	"FileName" VARCHAR(1024) NOT NULL,
	"Data" BYTEA NOT NULL,
	PRIMARY KEY ("Time", "Type")
);
