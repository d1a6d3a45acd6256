-- Stand-in for GSAK's database (data/DB/sqlite.db3 below the GSAK user folder), in its plainest
-- working form: just the tables and columns that gsak2poi's SQL reads.
create table "Caches" (
    "Code" text primary key,
    "Name" text,
    "PlacedBy" text,
    "PlacedDate" text,
    "CacheType" text,
    "Container" text,
    "Difficulty" real,
    "Terrain" real,
    "Status" text default 'A',
    "Archived" integer default 0,
    "Found" integer default 0,
    "DNF" integer default 0,
    "HasCorrected" integer default 0,
    "IsOwner" integer default 0,
    "UserFlag" integer default 0,
    "Watch" integer default 0,
    "Latitude" text,
    "Longitude" text,
    "Distance" real default 0,
    "OwnerName" text,
    "FoundByMeDate" text,
    "LastGPXDate" text,
    "ShortDescription" text
);
create view "CachesAll" as select * from "Caches";
create table "WayAll" (
    "cParent" text,
    "cCode" text,
    "cPrefix" text,
    "cName" text,
    "cType" text,
    "cLat" text,
    "cLon" text
);
