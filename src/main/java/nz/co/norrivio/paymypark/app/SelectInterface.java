/*
 * Contract for a slide whose list can be loaded again; RegionSelectSlide's Retry button calls
 * loadList.
 */
package nz.co.norrivio.paymypark.app;

public interface SelectInterface {
    void loadList();
}
