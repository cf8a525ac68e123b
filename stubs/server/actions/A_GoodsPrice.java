// Part of the stub server (see server.StubServer): the stocktake module's act=GoodsPrice, answered from
// the stocktake state in server.StocktakeActions.
package server.actions;

public class A_GoodsPrice extends StocktakeActionBase {
}
