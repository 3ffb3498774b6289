-- The tables the ESPAS jobs read and write, made at start when missing.
CREATE TABLE IF NOT EXISTS dataprovider (namespace text PRIMARY KEY, url text, name text);
CREATE TABLE IF NOT EXISTS dataprovider_status (dataprovider text, status boolean, date timestamp);
CREATE TABLE IF NOT EXISTS observationcollection (id text PRIMARY KEY, query text);
CREATE TABLE IF NOT EXISTS onlineresource (id text PRIMARY KEY, linkage text);
CREATE TABLE IF NOT EXISTS result (id text PRIMARY KEY);
CREATE TABLE IF NOT EXISTS result_onlineresource (result text, onlineresource text);
CREATE TABLE IF NOT EXISTS observation (id text PRIMARY KEY, result text);
CREATE TABLE IF NOT EXISTS observation_context (observation text, relatedobservation text, role text);
CREATE SCHEMA IF NOT EXISTS shadow;
CREATE TABLE IF NOT EXISTS shadow.observation_observationcollection (observation text, observationcollection text);
CREATE SCHEMA IF NOT EXISTS location;
CREATE TABLE IF NOT EXISTS location.observation_locationfile (observation text, file text);
CREATE TABLE IF NOT EXISTS location.location (locationurl text, date timestamptz, x double precision, y double precision, z double precision, crs text);
CREATE SCHEMA IF NOT EXISTS views;
CREATE TABLE IF NOT EXISTS views.observation (id text PRIMARY KEY, startdate timestamp, enddate timestamp, temporalresolution interval);
CREATE TABLE IF NOT EXISTS views.location (id text PRIMARY KEY, location text, srsname text);
CREATE TABLE IF NOT EXISTS views.observation_location (observation text, location text);
CREATE TABLE IF NOT EXISTS views.measurement (observation text, date timestamptz, location text);
-- download jobs (DownloadDBUtils): a job, its provider jobs and their requests
CREATE TABLE IF NOT EXISTS espasuser (email text PRIMARY KEY);
CREATE SCHEMA IF NOT EXISTS download;
CREATE TABLE IF NOT EXISTS download.downloadjob (jobid varchar PRIMARY KEY, userid text, status varchar, statusreport text, creationdate timestamp, jobdigest varchar);
CREATE TABLE IF NOT EXISTS download.providerjob (jobid varchar, providerid text, status varchar, jobstatusreport text, downloadurl text, PRIMARY KEY (jobid, providerid));
CREATE TABLE IF NOT EXISTS download.request (requestid varchar, jobid varchar, providerid text, status varchar);
