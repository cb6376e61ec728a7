-- Tables of the capacity-management KPI database, as the KPI functions read and write them
-- (KpiStoreDataFunction, KpiLog, KpiRun, KpiDeleteDataFunction, KpiCalculateEfficiencyFunction).
-- Every statement only creates what is missing. The value types the statements cast to
-- (?::"RunType" ...) are text domains, so any value the views store is accepted.

DO $$ BEGIN CREATE DOMAIN "RunType" AS TEXT; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
DO $$ BEGIN CREATE DOMAIN "ComponentType" AS TEXT; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
DO $$ BEGIN CREATE DOMAIN "LogLevel" AS TEXT; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
DO $$ BEGIN CREATE DOMAIN "PricingType" AS TEXT; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
DO $$ BEGIN CREATE DOMAIN "ConfigurationType" AS TEXT; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
DO $$ BEGIN CREATE DOMAIN "CustomProviderType" AS TEXT; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
DO $$ BEGIN CREATE DOMAIN "UsageType" AS TEXT; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
DO $$ BEGIN CREATE DOMAIN "HealthType" AS TEXT; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
DO $$ BEGIN CREATE DOMAIN "RiskType" AS TEXT; EXCEPTION WHEN duplicate_object THEN NULL; END $$;

CREATE TABLE IF NOT EXISTS "Log" (
	"Time" BIGINT NOT NULL,
	"TimeStorage" BIGINT NOT NULL,
	"Group" TEXT,
	"System" TEXT,
	"RunType" "RunType",
	"ComponentType" "ComponentType",
	"LogLevel" "LogLevel",
	"Message" TEXT,
	UNIQUE ("Time", "TimeStorage", "Group", "System", "RunType", "ComponentType", "LogLevel", "Message")
);

CREATE TABLE IF NOT EXISTS "Run" (
	"TimeStart" BIGINT,
	"TimeEnd" BIGINT,
	"TimeStorage" BIGINT NOT NULL,
	"RunType" "RunType" NOT NULL,
	"SystemsAnalyzed" INTEGER,
	"SystemsInGroup" INTEGER,
	"Group" TEXT,
	"Complete" BOOLEAN,
	UNIQUE ("TimeStorage", "RunType", "Group")
);

CREATE TABLE IF NOT EXISTS "SystemCountDetails" (
	"Time" BIGINT NOT NULL,
	"LicensingCountBasedLimit" INTEGER,
	"LicensingSystemCount" INTEGER,
	"SystemCountHasData" INTEGER,
	"SystemCountNoData" INTEGER,
	"SystemCountTotal" INTEGER,
	"Metric" TEXT,
	"Interval" TEXT,
	UNIQUE ("Time")
);

CREATE TABLE IF NOT EXISTS "SystemCount" (
	"Time" BIGINT NOT NULL,
	"System" TEXT NOT NULL,
	"Datasources" TEXT,
	"Platform" TEXT,
	"OS" TEXT,
	"HasData" BOOLEAN,
	UNIQUE ("Time", "System")
);

CREATE TABLE IF NOT EXISTS "Reclamation" (
	"Time" BIGINT NOT NULL,
	"Group" TEXT,
	"System" TEXT,
	"Platform" TEXT,
	"CpuConfiguration" INTEGER,
	"MemoryConfiguration" INTEGER,
	"ReclamationType" TEXT,
	"IntervalHours" BIGINT,
	"IntervalName" TEXT,
	UNIQUE ("Time", "Group", "System")
);

CREATE TABLE IF NOT EXISTS "Chargeback" (
	"Time" BIGINT NOT NULL,
	"CostCenter" TEXT,
	"Group" TEXT,
	"System" TEXT,
	"Module" TEXT,
	"Instance" TEXT,
	"CpuConfiguration" INTEGER,
	"MemoryConfiguration" INTEGER,
	"CpuUtilization" DOUBLE PRECISION,
	"HourlyCost" DOUBLE PRECISION,
	"ChargebackCost" DOUBLE PRECISION,
	"ChargebackType" TEXT,
	"ChargebackHours" INTEGER,
	"IntervalHours" BIGINT,
	"IntervalName" TEXT,
	UNIQUE ("Time", "CostCenter", "Group", "System", "ChargebackType")
);

CREATE TABLE IF NOT EXISTS "Efficiency" (
	"Time" BIGINT NOT NULL,
	"Group" TEXT,
	"System" TEXT,
	"Module" TEXT,
	"Instance" TEXT,
	"PricingType" "PricingType",
	"ConfigurationType" "ConfigurationType",
	"Price" DOUBLE PRECISION,
	UNIQUE ("Time", "Group", "System", "Module", "Instance", "PricingType", "ConfigurationType")
);

CREATE TABLE IF NOT EXISTS "PricingCustom" (
	"Time" BIGINT,
	"CustomProviderType" "CustomProviderType",
	"PricingType" "PricingType",
	"PricePerCPU" DOUBLE PRECISION,
	"PricePerMemoryGB" DOUBLE PRECISION,
	UNIQUE ("CustomProviderType", "PricingType", "PricePerCPU", "PricePerMemoryGB")
);

CREATE TABLE IF NOT EXISTS "PricingCustomInstances" (
	"Id" SERIAL PRIMARY KEY,
	"Time" BIGINT,
	"Label" TEXT,
	"CustomProviderType" "CustomProviderType",
	"CpuNumber" INTEGER,
	"MemoryNumber" INTEGER,
	"Price" DOUBLE PRECISION,
	"Available" BOOLEAN
);

CREATE TABLE IF NOT EXISTS "PricingCustomUndefined" (
	"CustomProviderType" "CustomProviderType" PRIMARY KEY,
	"Label" TEXT,
	"PricePerCPU" DOUBLE PRECISION,
	"PricePerMemoryGB" DOUBLE PRECISION,
	"Time" BIGINT
);

CREATE TABLE IF NOT EXISTS "PricingGoogle" (
	"Time" BIGINT,
	"Region" TEXT,
	"Instance" TEXT,
	"CPU" DOUBLE PRECISION,
	"Memory" DOUBLE PRECISION,
	"UsageType" "UsageType",
	"CPUPrice" DOUBLE PRECISION,
	"MemoryPrice" DOUBLE PRECISION,
	UNIQUE ("Region", "Instance", "CPU", "Memory", "UsageType")
);

CREATE TABLE IF NOT EXISTS "PricingAmazon" (
	"Time" BIGINT,
	"Instance" TEXT,
	"CPU" DOUBLE PRECISION,
	"Memory" DOUBLE PRECISION,
	"IO" DOUBLE PRECISION,
	"Network" DOUBLE PRECISION,
	"OperatingSystem" TEXT,
	"PricingType" "PricingType",
	"Price" DOUBLE PRECISION,
	"Location" TEXT,
	UNIQUE ("Instance", "CPU", "Memory", "IO", "Network", "OperatingSystem", "PricingType", "Location")
);

CREATE TABLE IF NOT EXISTS "PricingAzureLocations" (
	"Name" TEXT PRIMARY KEY,
	"MeterRegion" TEXT
);

CREATE TABLE IF NOT EXISTS "PricingAzureFamilies" (
	"MeterSubCategory" TEXT PRIMARY KEY,
	"Type" TEXT
);

CREATE TABLE IF NOT EXISTS "PricingAzure" (
	"Time" BIGINT,
	"Type" TEXT,
	"Size" TEXT,
	"OperatingSystem" TEXT,
	"PricingType" TEXT,
	"MeterCategory" TEXT,
	"MeterId" TEXT,
	"MeterName" TEXT,
	"MeterRates" TEXT,
	"MeterRegion" TEXT,
	"MeterStatus" TEXT,
	"MeterSubCategory" TEXT,
	"MeterTags" TEXT,
	"Unit" TEXT,
	"IncludedQuantity" TEXT,
	"CPU" DOUBLE PRECISION,
	"Memory_GiB" DOUBLE PRECISION,
	UNIQUE ("Size", "OperatingSystem", "PricingType", "MeterRegion", "CPU", "Memory_GiB")
);

CREATE TABLE IF NOT EXISTS "Health" (
	"Time" BIGINT NOT NULL,
	"Group" TEXT,
	"System" TEXT,
	"HealthType" "HealthType",
	"HealthScore" DOUBLE PRECISION,
	UNIQUE ("Time", "Group", "System", "HealthType")
);

CREATE TABLE IF NOT EXISTS "Risk" (
	"Time" BIGINT NOT NULL,
	"Group" TEXT,
	"System" TEXT,
	"RiskType" "RiskType",
	"RiskProjection" DOUBLE PRECISION[],
	"DaysToRisk" DOUBLE PRECISION,
	"TimePeakDailyMax" BIGINT,
	"GrowthRate" DOUBLE PRECISION,
	UNIQUE ("Time", "Group", "System", "RiskType")
);

CREATE TABLE IF NOT EXISTS "KpiByGroup" (
	"Time" BIGINT NOT NULL,
	"SystemsAnalyzed" INTEGER,
	"SystemsInGroup" INTEGER,
	"Group" TEXT,
	"Type" TEXT,
	"Count" INTEGER,
	UNIQUE ("Time", "Group", "Type")
);

CREATE TABLE IF NOT EXISTS "KpiBySystem" (
	"Time" BIGINT NOT NULL,
	"SystemsAnalyzed" INTEGER,
	"SystemsInGroup" INTEGER,
	"Group" TEXT,
	"System" TEXT,
	"Type" TEXT,
	"Count" INTEGER,
	"Component" TEXT,
	"Values" TEXT,
	"TimePeakDailyMax" BIGINT,
	"GrowthRate" DOUBLE PRECISION,
	UNIQUE ("Time", "Group", "System", "Type")
);

-- the two kinds of custom provider priced per CPU and per GB when no custom instance fits
INSERT INTO "PricingCustomUndefined" ("CustomProviderType", "Label", "PricePerCPU", "PricePerMemoryGB", "Time") VALUES
	('Physical', 'Physical', 0, 0, 0), ('Virtual', 'Virtual', 0, 0, 0)
	ON CONFLICT DO NOTHING;
