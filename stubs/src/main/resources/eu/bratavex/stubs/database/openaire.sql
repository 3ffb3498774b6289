-- tables of the database the openaire workflows use (bratavex): the datasources, and the results fed from them
CREATE TABLE IF NOT EXISTS datasources (
	datasourceid text PRIMARY KEY,
	officialname text,
	access_info_package text,
	openairecompliant boolean NOT NULL DEFAULT false,
	_dnet_resource_identifier_ text NOT NULL DEFAULT gen_random_uuid()::text
);
CREATE TABLE IF NOT EXISTS results (
	resultid text PRIMARY KEY,
	datasourceid text NOT NULL
);
