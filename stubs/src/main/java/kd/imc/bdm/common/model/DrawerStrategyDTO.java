/*
 * Replacement for the other module (kd.imc.bdm): an org's drawer strategy: for drawer, reviewer and
 * payee, where the name comes from ("0" current user, "1" the bill, "2" the tax device, "3"/"4" the
 * named user) and the named users.
 */
package kd.imc.bdm.common.model;

public class DrawerStrategyDTO {

    private String drawerStrategy;
    private String reviewerStrategy;
    private String payeeStrategy;
    private String drawerName;
    private String reviewerName;
    private String payeeName;

    public DrawerStrategyDTO(String[] strategies, String drawerName, String reviewerName, String payeeName) {
        this.drawerStrategy = strategies[0];
        this.reviewerStrategy = strategies[1];
        this.payeeStrategy = strategies[2];
        this.drawerName = drawerName;
        this.reviewerName = reviewerName;
        this.payeeName = payeeName;
    }

    public String getDrawerStrategy() {
        return drawerStrategy;
    }

    public String getReviewerStrategy() {
        return reviewerStrategy;
    }

    public String getPayeeStrategy() {
        return payeeStrategy;
    }

    public String getDrawerName() {
        return drawerName;
    }

    public String getReviewerName() {
        return reviewerName;
    }

    public String getPayeeName() {
        return payeeName;
    }
}
