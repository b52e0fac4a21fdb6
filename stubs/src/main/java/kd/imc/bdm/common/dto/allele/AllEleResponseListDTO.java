/*
 * Replacement for the other module (kd.imc.bdm): a tax platform answer with one page of a list and
 * the number of all elements.
 */
package kd.imc.bdm.common.dto.allele;

import java.util.List;

public class AllEleResponseListDTO<T> extends AllEleResponseDTO<List<T>> {

    private int totalElement;

    public int getTotalElement() {
        return totalElement;
    }

    public void setTotalElement(int totalElement) {
        this.totalElement = totalElement;
    }
}
