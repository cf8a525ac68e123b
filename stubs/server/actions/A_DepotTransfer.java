// Part of the stub server (see server.StubServer): the stocktake module's act=DepotTransfer, answered from
// the stocktake state in server.StocktakeActions.
package server.actions;

public class A_DepotTransfer extends StocktakeActionBase {
}
