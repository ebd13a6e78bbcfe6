/*
 * Defines fixed region name strings for the cache layer, gathered in one uninstantiable holder. A
 * name given to CacheFactory.getCache(String) is used both for the region registry lookup and as
 * the key in the factory's map of caches. Two regions therefore stay distinct only while their
 * strings differ exactly, including case and separators.
 */
package com.telmerex.cache;

/**
 * Cache Region Constants for the Common Library
 */
@SuppressWarnings({"squid:UnusedProtectedMethod", "squid:S3008"})
public final class DistributorCacheConstants {

    // The private constructor keeps anyone from creating an instance, since the class carries only
    // static constants.
    private DistributorCacheConstants() {

    }

    // Each value is a plain string shaped like a class name; nothing here loads or checks a class
    // by that name.
    public static final String REGION_BINARY_META = "com.telmerex.broker.binaries.meta.BinaryMeta";
    public static final String REGION_TAXONOMY = "com.telmerex.broker.Taxonomies.Taxonomy";
    public static final String REGION_TAXONOMY_META = "com.telmerex.broker.Taxonomies.Meta";
    // This name and the two after it use the singular "Taxonomy" segment, unlike REGION_TAXONOMY's
    // "Taxonomies", so they do not share its prefix.
    public static final String REGION_TAXONOMY_KEYWORD_COUNT = "com.telmerex.broker.Taxonomy.KeywordCount";
    public static final String REGION_TAXONOMY_KEYWORD_RELATIONS = "com.telmerex.broker.Taxonomy.KeywordRelations";
    public static final String REGION_TAXONOMY_LIST_QUERY = "com.telmerex.broker.Taxonomy.ListQuery";
    public static final String REGION_CATEGORY = "com.telmerex.broker.meta.categorization.Category";
    public static final String REGION_COMPONENT_LINK = "com.telmerex.linking.ComponentLink";
    public static final String REGION_COMPONENT_LINK_SERVICE = "com.jaldeza.web.content.datalayer.linking.ComponentLinkServiceImpl";
    public static final String REGION_COMPONENT_META = "com.telmerex.broker.components.meta.ComponentMeta";
    public static final String REGION_ITEM_META = "com.telmerex.storage.ItemMeta";
    // Changing this value also changes REGION_COMPONENT_PRESENTATION_LIST_QUERY, which appends
    // ".ListQuery" to it. Both are compile-time constants that Java inlines into the classes using
    // them, so those classes must be recompiled to see a new value.
    public static final String REGION_COMPONENT_PRESENTATIONS = "com.telmerex.storage.ComponentPresentation";
    // Derived value: "com.telmerex.storage.ComponentPresentation.ListQuery".
    public static final String REGION_COMPONENT_PRESENTATION_LIST_QUERY = REGION_COMPONENT_PRESENTATIONS + ".ListQuery";
    public static final String REGION_CONTENT_DATA = "com.telmerex.storage.Content";
    public static final String REGION_SCHEMA = "com.telmerex.storage.Schema";
    public static final String REGION_NAMESPACE = "com.telmerex.storage.Namespace";
    public static final String REGION_REFERENCE_ENTRY = "com.telmerex.storage.ReferenceEntry";
    public static final String REGION_COMPONENT_PRESENTATION_META = "com.telmerex.broker.componentpresentations.meta.ComponentPresentationMeta";
    public static final String REGION_PAGE_LINK = "com.telmerex.linking.PageLink";
    public static final String REGION_PAGE_LINK_SERVICE = "com.jaldeza.web.content.datalayer.linking.PageLinkServiceImpl";
    public static final String REGION_PAGE_META = "com.telmerex.broker.pages.meta.PageMeta";
    // This is a separate region from REGION_PAGE_META, so entries cached under one are not found
    // under the other.
    public static final String REGION_PAGE_META_IMPL = "com.jaldeza.web.model.PageMetaImpl";
    public static final String REGION_XSLT = "com.telmerex.storage.XSLT";
    public static final String REGION_EXTENSION_DATA = "com.telmerex.storage.ExtensionData";
    public static final String REGION_EXTENSION_QUERY_DATA = "com.telmerex.storage.QueryExtensionData";
    public static final String REGION_QUERY_PLAN = "com.telmerex.storage.QueryPlan";
    public static final String REGION_QUERY_RESULT = "com.telmerex.storage.QueryResult";
    public static final String REGION_PUBLICATION_QUERY_RESULT = "com.telmerex.storage.PublicationQueryResult";
    public static final String REGION_BINARY_CONTENT = "com.telmerex.storage.BinaryContent";
    // The last segment is lowercase, unlike its neighbours; since region keys compare exactly,
    // every place naming this region must match that case.
    public static final String REGION_PUBLICATION = "com.telmerex.storage.publication";
    // The underscore forms are separate strings from the dotted names. For example,
    // "com_telmerex_linking_ComponentLinkInfo" is unrelated to REGION_COMPONENT_LINK as a key.
    public static final String REGION_PAGE_LINK_INFO = "com_telmerex_linking_PageLinkInfo";
    public static final String REGION_COMPONENT_LINK_INFO = "com_telmerex_linking_ComponentLinkInfo";
    public static final String REGION_WEB_COMPONENT_LINK_INFO = "com_jaldeza_web_linking_ComponentLinkInfo";
    public static final String REGION_TRANSFORMER = "com_telmerex_Transformer";
    public static final String REGION_TRANSFORMER_RESULTS = "com_telmerex_TransformerResults";
    public static final String REGION_COMPONENT_META_QUERY = "com_telmerex_broker_components_meta_componentmeta_QueryResults";
}
