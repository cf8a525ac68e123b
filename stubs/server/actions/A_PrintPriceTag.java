// Part of the stub server (see server.StubServer): the stocktake module's act=PrintPriceTag, answered from
// the stocktake state in server.StocktakeActions.
package server.actions;

public class A_PrintPriceTag extends StocktakeActionBase {
}
