// Every configuration with its selections: rows of (configs, selections).
g.V().has('http://www.w3.org/1999/02/22-rdf-syntax-ns#type', within('http://open-services.net/ns/config#Stream', 'http://open-services.net/ns/config#Baseline')).as('configs').out('http://open-services.net/ns/config#selections').as('selections').select('configs', 'selections').by('uri').by('uri')
