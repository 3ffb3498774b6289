SELECT * FROM datasources ORDER BY datasourceid
