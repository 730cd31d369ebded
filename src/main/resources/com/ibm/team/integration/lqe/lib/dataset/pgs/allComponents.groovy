// Every configuration with its component: rows of (configs, component).
g.V().has('http://www.w3.org/1999/02/22-rdf-syntax-ns#type', within('http://open-services.net/ns/config#Stream', 'http://open-services.net/ns/config#Baseline')).as('configs').out('http://open-services.net/ns/config#component').as('component').select('configs', 'component').by('uri').by('uri')
