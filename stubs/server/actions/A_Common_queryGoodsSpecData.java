// Part of the stub server (see server.StubServer): the stocktake module's act=Common&op=queryGoodsSpecData, answered from
// the stocktake state in server.StocktakeActions.
package server.actions;

public class A_Common_queryGoodsSpecData extends StocktakeActionBase {
}
