package com.dordetix.trichoscope.domain.repository

import com.dordetix.trichoscope.domain.model.Product
import kotlinx.coroutines.flow.Flow

/**
 * Product catalog; an interface so ViewModels are unit-testable with in-memory fakes.
 */
interface ProductRepository {
    fun getAll(): Flow<List<Product>>
    /**
     * The element is nullable: null stands for no product with [id].
     */
    fun getById(id: String): Flow<Product?>
    suspend fun save(product: Product)
    suspend fun delete(id: String)
}
