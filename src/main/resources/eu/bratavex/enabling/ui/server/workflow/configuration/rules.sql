CREATE TABLE IF NOT EXISTS rule_configuration (
	rule_id varchar(255) PRIMARY KEY,
	auto boolean NOT NULL,
	default_action varchar(255),
	scheduling_enabled boolean NOT NULL,
	scheduling varchar(255),
	notification boolean
);
