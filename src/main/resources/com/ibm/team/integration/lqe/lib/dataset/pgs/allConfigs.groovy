// Every configuration with its title: rows of (configs, title).
g.V().has('http://www.w3.org/1999/02/22-rdf-syntax-ns#type', within('http://open-services.net/ns/config#Stream', 'http://open-services.net/ns/config#Baseline')).as('configs').values('http://purl.org/dc/terms/title').as('title').select('configs', 'title').by('uri').by()
