SELECT id, result FROM observation WHERE abs(hashtext(id)) % $iterations$ = $iteration$
