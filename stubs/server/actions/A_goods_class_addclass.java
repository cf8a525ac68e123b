// Part of the stub server (see server.StubServer): act=goods_class&op=addclass (the default categories a store imports), handled as updateclass:
// the store's whole category list as the app now has it ("classes", JSON array): isdelete 1 removes a category
// (its goods become unclassified, gc_id "0"), gc_id 0 or below is a new one (given the next gc_id), the rest are renamed /
// re-sorted in place. act=goods_class&op=getall then answers the new list.
package server.actions;

public class A_goods_class_addclass extends A_goods_class_updateclass {
}
