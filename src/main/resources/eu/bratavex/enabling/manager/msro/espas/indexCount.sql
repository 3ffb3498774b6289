SELECT count(*) FROM observation WHERE abs(hashtext(id)) % $iterations$ = $iteration$
