/*
 * Builds a new ElementSqlService instance on every call to factory.
 */
package kd.taxc.tctb.common.element.factory;

public class ElementSqlServiceFactory {

    /**
     * 取数表的查询服务
     */
    public static ElementSqlService factory(boolean ischild, String name) {
        return new ElementSqlService();
    }
}
