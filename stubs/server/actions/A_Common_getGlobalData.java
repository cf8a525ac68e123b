// Part of the stub server (see server.StubServer): the stocktake module's act=Common&op=getGlobalData, answered from
// the stocktake state in server.StocktakeActions.
package server.actions;

public class A_Common_getGlobalData extends StocktakeActionBase {
}
