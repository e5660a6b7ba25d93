package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.data.db.ProductDao
import com.dordetix.trichoscope.data.db.entity.ProductEntity
import com.dordetix.trichoscope.domain.model.Product
import com.dordetix.trichoscope.domain.repository.ProductRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

@Singleton
class ProductRepositoryImpl @Inject constructor(
    private val dao: ProductDao
) : ProductRepository {

    private val json = Json { ignoreUnknownKeys = true }
    private val stringListSerializer = ListSerializer(String.serializer())

    override fun getAll(): Flow<List<Product>> =
        dao.observeAll().map { entities -> entities.map { it.toDomain() } }

    /**
     * Emits a single lookup result and then completes, so later changes to that row are not
     * delivered to this flow.
     */
    override fun getById(id: String): Flow<Product?> = flow {
        emit(dao.findById(id)?.toDomain())
    }

    override suspend fun save(product: Product) {
        dao.insert(product.toEntity())
    }

    override suspend fun delete(id: String) {
        // The row is looked up first, so an unknown id does nothing instead of failing.
        dao.findById(id)?.let { dao.delete(it) }
    }

    // Malformed module id JSON falls back to an empty list
    private fun ProductEntity.toDomain() = Product(
        id = id,
        name = name,
        description = description,
        imageUri = imageUri,
        linkedModuleIds = runCatching {
            json.decodeFromString(stringListSerializer, linkedModuleIdsJson)
        }.getOrDefault(emptyList())
    )

    private fun Product.toEntity() = ProductEntity(
        id = id,
        name = name,
        description = description,
        imageUri = imageUri,
        linkedModuleIdsJson = json.encodeToString(stringListSerializer, linkedModuleIds)
    )
}
