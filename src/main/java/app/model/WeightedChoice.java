/*
 * A Choice with an added weight and order; of the two, only the weight can be read back.
 */
package app.model;

public class WeightedChoice extends Choice {

	private Float weight;
	private Integer order;

	public Float getWeight() {
		return weight;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public void setWeight(Float weight) {
		this.weight = weight;
	}

}
