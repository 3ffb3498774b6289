(: Stand-in for the XQuery module of the information service's store: its deleteDocument
   asks the stand-in registry to delete the profile holding the node. :)
module namespace dnet = 'http://namespace.bratavex.eu/xquery/dnet';

declare namespace stub = 'http://namespace.bratavex.eu/stubs/is';

declare function dnet:deleteDocument($profile as node()*) as xs:boolean? {
	stub:delete($profile)
};
